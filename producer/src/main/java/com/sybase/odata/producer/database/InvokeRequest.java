/*
 * Reuses DBReader's statement handling for a function or procedure call. buildSqlStmt fills the
 * inherited sql, params and columns, open prepares and binds them, and call runs the statement.
 * execute serves calls whose results are discarded and closes the statement itself. startRead
 * serves calls that are read row by row and leaves closing to the caller. Both paths wrap the
 * statement in DBUtil's preInvokeSQL and postInvokeSQL.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Calls a function or procedure with the arguments of an entry, through DBUtil.buildInvoke. A call
 * that returns nothing runs with execute; the results of any other are read like a query (open,
 * startRead, hasNext/next, close), each row an entry of the function's result columns.
 */
public class InvokeRequest extends DBReader implements IDBRequest
{
    private DBEntry dbEntry;

    public InvokeRequest( final ODataServlet servlet )
    {
        super( servlet );
    }

    /**
     * A call in a $batch operation runs as any other: the batch's commit or rollback covers it.
     */
    public void setBatchOperation( final boolean batchOperation )
    {
    }

    /**
     * Builds the call; a procedure with both a result set and out parameters gives 60018.
     */
    @Override
    public void buildSqlStmt( final DBEntry dbEntry ) throws UnresolvedException
    {
        this.dbEntry = dbEntry;
        // Setting the inherited function makes DBReader.next build function entries, because table
        // stays null.
        this.function = dbEntry.getFunctionMetadata();
        this.servlet.getDBUtilInstance().buildInvoke( dbEntry, this.sql, this.params, this.columns );
    }

    /**
     * The arguments; the function's metadata is there before any row is read.
     */
    @Override
    public DBEntry getDBEntry()
    {
        return this.dbEntry;
    }

    @Override
    public void execute( final Connection connection, final ProducerLogger logger ) throws UnresolvedException
    {
        open( connection );

        try
        {
            call( logger );
        }
        finally
        {
            // close releases the statement and any result set but not the connection, which stays
            // with the caller.
            close();
        }
    }

    /**
     * Runs the call; a call that gives no result set gives 40038.
     */
    @Override
    public void startRead( final ProducerLogger logger ) throws UnresolvedException
    {
        call( logger );

        // A call whose only results are update counts leaves rs null, and a reader cannot iterate
        // that.
        if( this.rs == null )
        {
            throw new UnresolvedException( 40038 );
        }
    }

    /**
     * Runs the statement between preInvokeSQL and postInvokeSQL and takes its first result set,
     * past the update counts of the statements before it.
     */
    private void call( final ProducerLogger logger ) throws UnresolvedException
    {
        final DBUtil dbUtil = this.servlet.getDBUtilInstance();

        logger.debug( 40017, this.sql.toString() );

        try
        {
            // postInvokeSQL sits in the finally below, so it runs after preInvokeSQL even when the
            // statement fails.
            dbUtil.preInvokeSQL( false, this.function, this.connection );

            try
            {
                boolean isResultSet = this.stmt.execute();

                // Skips update counts that come before a result set. execute and getMoreResults
                // return false for an update count, and a count of -1 means no results are left.
                // For example, one count followed by a result set loops once.
                while( !isResultSet && this.stmt.getUpdateCount() != -1 )
                {
                    isResultSet = this.stmt.getMoreResults();
                }

                // Null when the loop ended with no result set left.
                this.rs = this.stmt.getResultSet();
            }
            finally
            {
                dbUtil.postInvokeSQL( this.connection );
            }
        }
        catch( final SQLException e )
        {
            throw this.servlet.getSQLExceptionInterpreterInstance().interpret( e );
        }
    }
}
