/*
 * Pairs a column's metadata with one value that was read or is to be written; DBEntry keys these
 * pairs by column name and yields them in insertion order.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.metadata.Column;

/**
 * A column of a DBEntry with its value.
 */
public class ColumnValue
{
    private final Column column;
    private final DBValue<?> value;

    public ColumnValue( final Column column, final DBValue<?> value )
    {
        this.column = column;
        this.value = value;
    }

    public Column getMetadata()
    {
        return this.column;
    }

    public DBValue<?> getDBValue()
    {
        return this.value;
    }
}
