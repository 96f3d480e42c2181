package com.sybase.odata.producer.metadata;

/**
 * The database column types the producer knows, each with the OData type it is exposed as.
 */
public enum DBType {
    BIGINT(EdmType.EDM_INT64),
    BINARY(EdmType.EDM_BINARY),
    BIT(EdmType.EDM_BOOLEAN),
    BOOLEAN(EdmType.EDM_BOOLEAN),
    CHAR(EdmType.EDM_STRING),
    DATE(EdmType.EDM_DATETIME),
    DATETIME(EdmType.EDM_DATETIME),
    DECIMAL(EdmType.EDM_DECIMAL),
    DOUBLE(EdmType.EDM_DOUBLE),
    FLOAT(EdmType.EDM_SINGLE),
    INTEGER(EdmType.EDM_INT32),
    LONG_BINARY(EdmType.EDM_BINARY),
    LONG_NVARCHAR(EdmType.EDM_STRING),
    LONG_VARBIT(EdmType.EDM_STRING),
    LONG_VARCHAR(EdmType.EDM_STRING),
    NCHAR(EdmType.EDM_STRING),
    NULL(EdmType.EDM_STRING),
    NUMERIC(EdmType.EDM_DECIMAL),
    NVARCHAR(EdmType.EDM_STRING),
    ROWID(EdmType.EDM_INT64),
    SMALL_INT(EdmType.EDM_INT16),
    ST_GEOMETRY(EdmType.EDM_BINARY),
    TIME(EdmType.EDM_TIME),
    TIMESTAMP(EdmType.EDM_DATETIME),
    TIMESTAMP_ZONE(EdmType.EDM_DATETIMEOFFSET),
    TINY_INT(EdmType.EDM_BYTE),
    UNSIGNED_BIGINT(EdmType.EDM_DECIMAL),
    UNSIGNED_INT(EdmType.EDM_INT64),
    UNSIGNED_SMALL_INT(EdmType.EDM_INT32),
    UUID(EdmType.EDM_GUID),
    VARBINARY(EdmType.EDM_BINARY),
    VARBIT(EdmType.EDM_STRING),
    VARCHAR(EdmType.EDM_STRING),
    XML(EdmType.EDM_STRING);

    private final EdmType edmType;

    DBType(EdmType edmType) {
        this.edmType = edmType;
    }

    /** The OData type that values of this database type are exposed as. */
    public EdmType getEdmType() {
        return edmType;
    }
}
