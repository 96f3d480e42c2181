/*
 * Produces the SQL Anywhere INSERT for a new entity and, through a SASQLQueryBuilder, the SELECT
 * that reads the inserted row back. buildInsert writes into the caller's builders and lists, so
 * the INSERT placeholders line up with pInsertParams and the SELECT text with pSelectParams. The
 * row is found by its key values, by @@IDENTITY for a generated key, or by every inserted value
 * when the table has no key.
 */
package com.sybase.odata.producer.database.sqlanywhere;

import com.sybase.odata.producer.database.ColumnValue;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DBUtil;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.database.SQLStmtType;
import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.metadata.Table;
import com.sybase.odata.producer.util.UnresolvedException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SQL Anywhere helper: the base DBUtil with the SQL Anywhere INSERT.
 */
public class SADBUtil extends DBUtil
{
    /**
     * One shared instance; the constructor is protected so that IQDBUtil can subclass it.
     */
    private static final SADBUtil instance = new SADBUtil();

    protected SADBUtil()
    {
    }

    public static DBUtil getInstance()
    {
        return instance;
    }

    /**
     * Builds INSERT INTO "o"."t"( "a", ... ) VALUES( ?, ... ); for the values of pEntry, and the
     * SELECT that reads the new row back: pSelectCols, then the ETag hash of pETagCols (the
     * ETag columns; none for no ETag), from the row with the entry's key values. A key column
     * without a value (or null) that is autoincrement (in pAutoIncrCols or by its metadata) is
     * matched with @@IDENTITY. A table without a primary key is matched on all inserted values.
     */
    @Override
    public void buildInsert(
        final DBEntry pEntry,
        final StringBuilder pInsertSQL,
        final List<DBValue<?>> pInsertParams,
        final StringBuilder pSelectSQL,
        final List<DBValue<?>> pSelectParams,
        final Iterator<Column> pETagCols,
        final List<Column> pSelectCols,
        final Map<String, Column> pAutoIncrCols ) throws UnresolvedException
    {
        final Table table = pEntry.getTableMetadata();
        // Holds the "?" placeholders. Its length also tells whether a column has already been
        // written, which pInsertSQL cannot tell because it already holds the table name.
        final StringBuilder values = new StringBuilder();
        final SASQLQueryBuilder reread = new SASQLQueryBuilder( this );

        pInsertSQL.append( "INSERT INTO " ).append( getSQLName( table, null, SQLStmtType.INSERT ) ).append( "( " );

        for( final ColumnValue cv : pEntry )
        {
            // A column whose SQL name comes back null is left out of both the column list and the
            // parameters.
            final String name = getSQLName( cv.getMetadata(), null, SQLStmtType.INSERT );

            // A null autoincrement key is left out, so that the database generates it
            if( name != null && !( cv.getMetadata().getIsAutoIncrement() && cv.getDBValue().getValue() == null ) )
            {
                if( values.length() > 0 )
                {
                    pInsertSQL.append( ", " );
                    values.append( ", " );
                }

                pInsertSQL.append( name );
                values.append( '?' );
                pInsertParams.add( cv.getDBValue() );
            }
        }

        // Example: for Name = 'x' and a null autoincrement ID, this gives INSERT INTO "o"."t"(
        // "Name" ) VALUES( ? ) plus the terminator, with one parameter.
        pInsertSQL.append( " ) VALUES( " ).append( values ).append( " )" ).append( addSQLTerminator() );

        reread.setTable( table );

        for( final Column column : pSelectCols )
        {
            reread.addColumn( column );
        }

        reread.addETag( pETagCols );

        final List<Column> keys = table.getKeyColumns();

        // Without a key, every value of the entry becomes an equality condition, so the row is
        // found by its full content.
        if( keys.isEmpty() )
        {
            for( final ColumnValue cv : pEntry )
            {
                reread.addEquals( cv.getMetadata(), cv.getDBValue() );
            }
        }

        for( final Column key : keys )
        {
            final ColumnValue cv = pEntry.getColumnValue( key.getName() );

            // A key with a non-null value is matched on that value. A missing or null key is
            // matched on @@IDENTITY only if it is autoincrement by metadata or listed in
            // pAutoIncrCols; otherwise it adds no condition.
            if( cv != null && cv.getDBValue().getValue() != null )
            {
                reread.addEquals( key, cv.getDBValue() );
            }
            else if( key.getIsAutoIncrement() || pAutoIncrCols != null && pAutoIncrCols.containsKey( key.getName() ) )
            {
                reread.addEqualsLastIdentity( key );
            }
        }

        pSelectSQL.append( reread.buildSelect( null, null ) );
        // The parameters come from the same builder that produced the SELECT text, so they match
        // its placeholders.
        pSelectParams.addAll( reread.getParameters() );
    }
}
