/*
 * Turns the rows of a prepared SELECT into DBEntry objects and, for every row, recursively runs
 * the configured expansion queries to fill its navigation properties. The public constructor takes
 * a finished query, while InvokeRequest uses the protected one and fills sql, params, columns and
 * the function itself. Statement and result set are shared fields set by open and startRead. A
 * one-row look-ahead flag lets hasNext be called repeatedly without skipping rows. Every SQL error
 * leaves as the servlet's interpreted UnresolvedException.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.metadata.Function;
import com.sybase.odata.producer.metadata.Table;
import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.Fortify;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs one SELECT and turns its rows into DBEntry objects: open, startRead, then hasNext/next,
 * and close in every case. Result column i holds columns[i-1]; with an ETag the hash follows them.
 * Null values are left out of the entries. Each expansion runs its own query per row, on the same
 * connection, with the row's key values as parameters.
 */
public class DBReader
{
    protected final ODataServlet servlet;
    protected final StringBuilder sql;
    protected final List<DBValue<?>> params;
    protected final List<Column> columns;
    protected Table table;
    protected Function function;

    private boolean withETag;
    /**
     * Counts the rows handed out; next pre-increments it, so with an offset of 20 the first entry
     * gets row number 21.
     */
    private long rowNumber;
    private final List<Expand> expands = new LinkedList<Expand>();

    protected Connection connection;
    protected PreparedStatement stmt;
    protected ResultSet rs;
    /**
     * Tri-state look-ahead: null means rs.next has not yet been called for the coming row, and
     * true or false is its cached answer.
     */
    private Boolean ahead;

    /**
     * A reader whose subclass fills sql, params, columns and the table or function.
     */
    protected DBReader( final ODataServlet servlet )
    {
        this.servlet = servlet;
        this.sql = new StringBuilder();
        this.params = new ArrayList<DBValue<?>>();
        this.columns = new ArrayList<Column>();
    }

    public DBReader( final ODataServlet servlet, final Table table, final String sql, final List<DBValue<?>> params,
        final List<Column> columns, final boolean withETag )
    {
        this( servlet );
        this.table = table;
        this.sql.append( sql );
        this.params.addAll( params );
        this.columns.addAll( columns );
        this.withETag = withETag;
    }

    /**
     * The number of rows skipped before the first one, for the row numbers of the entries.
     */
    public void setRowOffset( final long offset )
    {
        this.rowNumber = offset;
    }

    /**
     * Reads, for each row, the rows of a navigation property with the template's query. Its
     * parameters are the row's values of parentKeys.
     */
    public void addExpand( final String navigationPropertyName, final List<Column> parentKeys, final DBReader template )
    {
        this.expands.add( new Expand( navigationPropertyName, parentKeys, template ) );
    }

    public void open( final Connection conn ) throws UnresolvedException
    {
        this.connection = conn;

        try
        {
            // Parameters are bound once here, so running the query with other values needs a new
            // reader; that is why expansions build one reader per row.
            this.stmt = Fortify.checkedPrepareStatement( conn, this.sql.toString() );
            this.servlet.getJDBCSource().bindParameters( this.stmt, this.params.iterator() );
        }
        catch( final SQLException e )
        {
            throw this.servlet.getSQLExceptionInterpreterInstance().interpret( e );
        }
    }

    public void startRead( final ProducerLogger logger ) throws UnresolvedException
    {
        logger.debug( 40017, this.sql.toString() );

        try
        {
            this.rs = this.stmt.executeQuery();
        }
        catch( final SQLException e )
        {
            throw this.servlet.getSQLExceptionInterpreterInstance().interpret( e );
        }
    }

    public boolean hasNext() throws UnresolvedException
    {
        if( this.ahead == null )
        {
            try
            {
                this.ahead = this.rs.next();
            }
            catch( final SQLException e )
            {
                throw this.servlet.getSQLExceptionInterpreterInstance().interpret( e );
            }
        }

        return this.ahead;
    }

    /**
     * Returns the next row with its expansions; call hasNext first.
     */
    public DBEntry next( final ProducerLogger logger ) throws UnresolvedException
    {
        final DBEntry entry = this.table != null ? new DBEntry( this.table ) : new DBEntry( this.function );

        // Advances the cursor if the caller did not call hasNext first. Clearing the cached answer
        // makes the following hasNext move past this row.
        hasNext();
        this.ahead = null;

        try
        {
            // After the loop, i is columns.size() + 1, the position of the ETag hash; with three
            // columns, for example, the hash is read from column 4.
            int i = 1;

            for( final Column column : this.columns )
            {
                final Object value = readValue( this.rs, i++, column );

                // An absent column later reads as null through getColumnValue, and the expansion
                // code below turns that back into a typed SQL NULL.
                if( value != null )
                {
                    entry.addColumnValue( column, new DBValue<Object>( column.getDBType(), value ) );
                }
            }

            if( this.withETag )
            {
                entry.setETagHash( this.rs.getString( i ) );
            }
        }
        catch( final SQLException e )
        {
            throw this.servlet.getSQLExceptionInterpreterInstance().interpret( e );
        }

        entry.setRowNumber( ++this.rowNumber );

        for( final Expand expand : this.expands )
        {
            final List<DBValue<?>> keyValues = new ArrayList<DBValue<?>>();
            final List<DBEntry> related = new ArrayList<DBEntry>();

            // Parent key values come from the row just read, so the keys must be among this
            // reader's columns to bind real values. A missing key binds SQL NULL of the key's
            // type.
            for( final Column key : expand.parentKeys )
            {
                final ColumnValue cv = entry.getColumnValue( key.getName() );

                keyValues.add( cv != null ? cv.getDBValue() : new DBValue<Object>( key.getDBType(), null ) );
            }

            final DBReader template = expand.template;
            // A fresh reader per row copies the template's SQL, columns and ETag flag; the
            // template only supplies the query. Its expansions are copied too, so nested expansion
            // levels recurse through next.
            final DBReader reader = new DBReader( this.servlet, template.table, template.sql.toString(), keyValues,
                template.columns, template.withETag );

            reader.expands.addAll( template.expands );

            // The nested reader runs on this reader's connection while the outer result set stays
            // open. Closing it in finally frees its statement even when reading fails.
            try
            {
                reader.open( this.connection );
                reader.startRead( logger );

                while( reader.hasNext() )
                {
                    related.add( reader.next( logger ) );
                }
            }
            finally
            {
                reader.close();
            }

            entry.setExpanded( expand.name, related );
        }

        return entry;
    }

    /**
     * Closes the result set and statement; errors are ignored.
     */
    public void close()
    {
        // Only the result set and statement are closed; the connection belongs to the caller.
        try
        {
            if( this.rs != null )
            {
                this.rs.close();
            }

            if( this.stmt != null )
            {
                this.stmt.close();
            }
        }
        catch( final SQLException e )
        {
        }

        // Nulling the fields makes a second close do nothing.
        this.rs = null;
        this.stmt = null;
    }

    /**
     * Reads a value as the JDBC type of the column's database type, so that it can be bound again
     * as a parameter; null for SQL NULL.
     */
    protected Object readValue( final ResultSet rs, final int i, final Column column ) throws SQLException
    {
        Object value;

        // Picks the getter by the column's java.sql.Types code; any code not listed is read as a
        // string.
        switch( column.getDBType().getSQLType() )
        {
        case Types.BIT:
            value = rs.getBoolean( i );
            break;
        case Types.INTEGER:
            value = rs.getInt( i );
            break;
        case Types.BIGINT:
            value = rs.getLong( i );
            break;
        case Types.DECIMAL:
            value = rs.getBigDecimal( i );
            break;
        case Types.REAL:
            value = rs.getFloat( i );
            break;
        case Types.DOUBLE:
            value = rs.getDouble( i );
            break;
        case Types.DATE:
            value = rs.getDate( i );
            break;
        case Types.TIME:
            value = rs.getTime( i );
            break;
        case Types.TIMESTAMP:
            value = rs.getTimestamp( i );
            break;
        case Types.TIMESTAMP_WITH_TIMEZONE:
            value = rs.getObject( i );
            break;
        case Types.VARBINARY:
            value = rs.getBytes( i );
            break;
        default:
            value = rs.getString( i );
        }

        // Primitive getters return 0 or false for SQL NULL, so wasNull is what tells a real zero
        // from a null. For example, a NULL INTEGER reads as 0 and becomes null here.
        return rs.wasNull() ? null : value;
    }

    /**
     * One expansion: the navigation property name its results are stored under, the parent columns
     * whose values become the template's parameters in order, and the template reader.
     */
    private static class Expand
    {
        final String name;
        final List<Column> parentKeys;
        final DBReader template;

        Expand( final String name, final List<Column> parentKeys, final DBReader template )
        {
            this.name = name;
            this.parentKeys = parentKeys;
            this.template = template;
        }
    }
}
