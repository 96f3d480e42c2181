/*
 * Runs an INSERT through ModifyEntry, then re-reads the inserted row with a DBReader on the same
 * connection and replaces the request's entry with what the database stored. buildSqlStmt must run
 * first: through the same buildInsert call it fills the insert statement and also the read-back
 * query, its parameters and its columns. Whether the reader expects an ETag column follows from
 * whether eTagColumns is empty.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * One INSERT of an entity per instance, built by DBUtil.buildInsert, followed by the SELECT that
 * reads the new row back (all columns of the table) with the values the database generated and,
 * given ETag columns, its ETag. After execute, getDBEntry returns that row; a row that cannot be
 * read back fails with 40001.
 */
public class InsertEntry extends ModifyEntry
{
    private List<Column> eTagColumns;
    private StringBuilder selectSQL;
    private List<DBValue<?>> selectParams;
    private List<Column> selectColumns;

    /**
     * @param eTagColumns the concurrency columns of the entity set; empty for none
     */
    public InsertEntry( final ODataServlet servlet, final List<Column> eTagColumns )
    {
        super( servlet, SQLStmtType.INSERT );
        this.eTagColumns = eTagColumns;

        this.selectSQL = new StringBuilder();
        this.selectParams = new ArrayList<DBValue<?>>();
        this.selectColumns = new ArrayList<Column>();
    }

    @Override
    public void execute( final Connection connection, final ProducerLogger logger ) throws UnresolvedException
    {
        super.execute( connection, logger );

        // The same connection reads the row back, so @@IDENTITY still holds its generated key
        final DBReader reader = new DBReader( this.servlet, this.dbEntry.getTableMetadata(), this.selectSQL.toString(),
            this.selectParams, this.selectColumns, !this.eTagColumns.isEmpty() );

        try
        {
            reader.open( connection );
            reader.startRead( logger );

            // A read-back query that returns no row raises 40001 instead of leaving the request's
            // entry unchanged.
            if( !reader.hasNext() )
            {
                throw new UnresolvedException( 40001 );
            }

            // The row read back replaces the caller's entry, so getDBEntry afterwards returns the
            // stored values, including generated ones, rather than the posted ones.
            this.dbEntry = reader.next( logger );
        }
        finally
        {
            reader.close();
        }
    }

    @Override
    public void buildSqlStmt( final DBEntry dbEntry ) throws UnresolvedException
    {
        this.dbEntry = dbEntry;
        // selectColumns starts as every table column in the table's order. buildInsert receives
        // this list along with the empty select buffers it fills.
        dbEntry.getTableMetadata().getColumns().forEachRemaining( this.selectColumns::add );

        this.servlet.getDBUtilInstance().buildInsert( dbEntry, this.sqlStmt, this.params, this.selectSQL,
            this.selectParams, this.eTagColumns.iterator(), this.selectColumns, null );
    }
}
