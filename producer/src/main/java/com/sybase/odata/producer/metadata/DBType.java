/*
 * Lists every database column type the producer handles and pairs each with the EDM type it is
 * published as and the java.sql.Types code used to read and bind its values. The mapping is
 * many-to-one: all character, XML and bit-string types become Edm.String bound as VARCHAR, and all
 * binary types, ST_GEOMETRY included, become Edm.Binary bound as VARBINARY.
 */
package com.sybase.odata.producer.metadata;

import java.sql.Types;

/**
 * The database column types the producer knows, each with the OData type it is exposed as and the
 * JDBC type (java.sql.Types) its values are read and bound as.
 */
public enum DBType {
    BIGINT(EdmType.EDM_INT64, Types.BIGINT),
    BINARY(EdmType.EDM_BINARY, Types.VARBINARY),
    BIT(EdmType.EDM_BOOLEAN, Types.BIT),
    BOOLEAN(EdmType.EDM_BOOLEAN, Types.BIT),
    CHAR(EdmType.EDM_STRING, Types.VARCHAR),
    DATE(EdmType.EDM_DATETIME, Types.DATE),
    DATETIME(EdmType.EDM_DATETIME, Types.TIMESTAMP),
    DECIMAL(EdmType.EDM_DECIMAL, Types.DECIMAL),
    DOUBLE(EdmType.EDM_DOUBLE, Types.DOUBLE),
    FLOAT(EdmType.EDM_SINGLE, Types.REAL),
    INTEGER(EdmType.EDM_INT32, Types.INTEGER),
    LONG_BINARY(EdmType.EDM_BINARY, Types.VARBINARY),
    LONG_NVARCHAR(EdmType.EDM_STRING, Types.VARCHAR),
    LONG_VARBIT(EdmType.EDM_STRING, Types.VARCHAR),
    LONG_VARCHAR(EdmType.EDM_STRING, Types.VARCHAR),
    NCHAR(EdmType.EDM_STRING, Types.VARCHAR),
    NULL(EdmType.EDM_STRING, Types.VARCHAR),
    NUMERIC(EdmType.EDM_DECIMAL, Types.DECIMAL),
    NVARCHAR(EdmType.EDM_STRING, Types.VARCHAR),
    ROWID(EdmType.EDM_INT64, Types.BIGINT),
    /**
     * The small integer types get a narrow EDM type but are bound with the wider Types.INTEGER,
     * and TINY_INT below is bound the same way.
     */
    SMALL_INT(EdmType.EDM_INT16, Types.INTEGER),
    ST_GEOMETRY(EdmType.EDM_BINARY, Types.VARBINARY),
    TIME(EdmType.EDM_TIME, Types.TIME),
    TIMESTAMP(EdmType.EDM_DATETIME, Types.TIMESTAMP),
    TIMESTAMP_ZONE(EdmType.EDM_DATETIMEOFFSET, Types.TIMESTAMP_WITH_TIMEZONE),
    TINY_INT(EdmType.EDM_BYTE, Types.INTEGER),
    /**
     * Each unsigned type moves up one EDM size so every value fits: an unsigned 64-bit value can
     * reach 2^64-1, beyond Int64's 2^63-1, so it becomes Decimal; an unsigned 32-bit value up to
     * 4294967295 needs Int64, and an unsigned 16-bit one needs Int32.
     */
    UNSIGNED_BIGINT(EdmType.EDM_DECIMAL, Types.DECIMAL),
    UNSIGNED_INT(EdmType.EDM_INT64, Types.BIGINT),
    UNSIGNED_SMALL_INT(EdmType.EDM_INT32, Types.INTEGER),
    /**
     * Exposed as Edm.Guid but bound as a VARCHAR.
     */
    UUID(EdmType.EDM_GUID, Types.VARCHAR),
    VARBINARY(EdmType.EDM_BINARY, Types.VARBINARY),
    VARBIT(EdmType.EDM_STRING, Types.VARCHAR),
    VARCHAR(EdmType.EDM_STRING, Types.VARCHAR),
    XML(EdmType.EDM_STRING, Types.VARCHAR);

    private final EdmType edmType;
    private final int sqlType;

    DBType(EdmType edmType, int sqlType) {
        this.edmType = edmType;
        this.sqlType = sqlType;
    }

    /** The OData type that values of this database type are exposed as. */
    public EdmType getEdmType() {
        return edmType;
    }

    public int getSQLType() {
        return sqlType;
    }
}
