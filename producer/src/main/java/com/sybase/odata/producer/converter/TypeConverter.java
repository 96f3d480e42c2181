/*
 * Keeps one shared, stateless instance that turns a database type into the text of its EDM type,
 * taken from that type's own getEdmType value.
 */
package com.sybase.odata.producer.converter;

import com.sybase.odata.producer.metadata.DBType;

/**
 * Converts database types to OData types.
 */
public class TypeConverter {
    private static final TypeConverter instance = new TypeConverter();

    private TypeConverter() {
    }

    public static TypeConverter getInstance() {
        return instance;
    }

    /** The EDM type name values of the database type are exposed as, e.g. "Edm.Int32". */
    public String convertDBTypeToEdmType(DBType dbType) {
        return dbType.getEdmType().toString();
    }
}
