/*
 * Immutable pair of a parameter value and its database type. JDBCSource.bindParameters uses the
 * type's SQL type code only when the value is null.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.metadata.DBType;

/**
 * A value bound to a statement parameter, with its database type. A null value binds SQL NULL.
 */
public class DBValue<T> {
    private final DBType dbType;
    private final T value;

    public DBValue(DBType dbType, T value) {
        this.dbType = dbType;
        this.value = value;
    }

    public DBType getDBType() {
        return dbType;
    }

    public T getValue() {
        return value;
    }
}
