/*
 * Enumerates the EDM primitive types that database types map to, each carrying its EDM name.
 */
package com.sybase.odata.producer.metadata;

/**
 * The OData primitive types a property can have; toString() gives the EDM name, e.g. "Edm.Int32".
 */
public enum EdmType {
    EDM_BINARY("Edm.Binary"),
    EDM_BOOLEAN("Edm.Boolean"),
    EDM_BYTE("Edm.Byte"),
    EDM_DATETIME("Edm.DateTime"),
    EDM_DATETIMEOFFSET("Edm.DateTimeOffset"),
    EDM_DECIMAL("Edm.Decimal"),
    EDM_DOUBLE("Edm.Double"),
    EDM_GUID("Edm.Guid"),
    EDM_INT16("Edm.Int16"),
    EDM_INT32("Edm.Int32"),
    EDM_INT64("Edm.Int64"),
    EDM_SINGLE("Edm.Single"),
    EDM_STRING("Edm.String"),
    EDM_TIME("Edm.Time");

    private final String edmName;

    EdmType(String edmName) {
        this.edmName = edmName;
    }

    /**
     * Overridden so that printing or concatenating a constant gives the EDM name; name() still
     * returns the Java constant, e.g. EDM_INT32.name() is "EDM_INT32" while toString() is
     * "Edm.Int32", and valueOf accepts only the former.
     */
    @Override
    public String toString() {
        return edmName;
    }
}
