/*
 * Holds one entry's column values, keyed by column name, together with the table or function
 * metadata the entry belongs to. DBReader fills an entry column by column, sets its row number and
 * ETag hash, then attaches one list of related entries per expanded navigation property. Readers
 * of the entry look values up by name or iterate them. Which constructor runs decides whether
 * table or function is set; the other stays null.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.metadata.Function;
import com.sybase.odata.producer.metadata.Table;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of a table, or the arguments or results of a function: its column values in the order
 * they were added, the weak ETag and, for $expand, the rows of each expanded navigation property.
 * Rows read by DBReader hold no null values.
 */
public class DBEntry implements Iterable<ColumnValue>
{
    private final Table table;
    private final Function function;
    /**
     * LinkedHashMap keeps the order in which columns were first added, and iteration yields that
     * order. Adding a second value under the same name replaces the first but keeps the original
     * position.
     */
    private final Map<String, ColumnValue> values = new LinkedHashMap<String, ColumnValue>();
    /**
     * Maps a navigation property name to its related entries. An empty list means the property was
     * expanded but had no related rows, which differs from an absent name.
     */
    private final Map<String, List<DBEntry>> expanded = new HashMap<String, List<DBEntry>>();
    private String eTag;
    private long rowNumber;

    public DBEntry( final Table table )
    {
        this.table = table;
        this.function = null;
    }

    public DBEntry( final Function function )
    {
        this.table = null;
        this.function = function;
    }

    /**
     * Adds or replaces the value of a column.
     */
    public void addColumnValue( final Column column, final DBValue<?> value )
    {
        this.values.put( column.getName(), new ColumnValue( column, value ) );
    }

    /**
     * Returns null when the entry holds no value for the column.
     */
    public ColumnValue getColumnValue( final String columnName )
    {
        return this.values.get( columnName );
    }

    @Override
    public Iterator<ColumnValue> iterator()
    {
        return this.values.values().iterator();
    }

    public Table getTableMetadata()
    {
        return this.table;
    }

    public Function getFunctionMetadata()
    {
        return this.function;
    }

    /**
     * Returns the weak ETag, W/"hash", or null when the entity set has no concurrency columns.
     */
    public String getETag()
    {
        return this.eTag;
    }

    /**
     * Takes the hash computed by the database and keeps it as a weak ETag.
     */
    public void setETagHash( final String hash )
    {
        // Example: a hash abc becomes W/"abc"; a null hash clears any earlier ETag.
        this.eTag = hash == null ? null : "W/\"" + hash + "\"";
    }

    /**
     * The 1-based position of the row in the whole ordered result; it is the value of a
     * generated local key.
     */
    public long getRowNumber()
    {
        return this.rowNumber;
    }

    public void setRowNumber( final long rowNumber )
    {
        this.rowNumber = rowNumber;
    }

    /**
     * Returns the related rows of an expanded navigation property, or null when it was not
     * expanded.
     */
    public List<DBEntry> getExpanded( final String navigationPropertyName )
    {
        return this.expanded.get( navigationPropertyName );
    }

    public void setExpanded( final String navigationPropertyName, final List<DBEntry> entries )
    {
        this.expanded.put( navigationPropertyName, entries );
    }
}
