/*
 * Builds and runs a DELETE for one entry. buildSqlStmt turns the entry's column values into an
 * AND-joined WHERE clause plus matching bind values. execute then runs the statement on a given
 * connection between the dialect's beforeModify and afterModify hooks. buildSqlStmt must run
 * first, because execute reads the builder, parameters and entry it stores. SQLExceptions are
 * rethrown as the servlet's interpreted UnresolvedException.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class DeleteEntry implements IDBRequest
{
    /**
     * buildSqlStmt fills these fields and execute reads them.
     */
    private ODataServlet servlet;
    private StringBuilder sqlStmt;
    private List<DBValue<?>> params;
    private DBEntry dbEntry;

    public DeleteEntry( final ODataServlet servlet )
    {
        this.servlet = servlet;
        
        this.params = new LinkedList<DBValue<?>>();
        this.sqlStmt = new StringBuilder();
        
        this.dbEntry = null;
    }
    
    /*
     * @see com.sybase.odata.producer.database.IDBRequest#execute(java.sql.Connection, com.sybase.odata.producer.util.ProducerLogger)
     */
    @Override
    public void execute( final Connection connection, final ProducerLogger logger ) throws UnresolvedException
    {
        final DBUtil dbUtil = this.servlet.getDBUtilInstance();

        try
        {
            // beforeModify receives the builder itself, so any text it changes is part of the SQL
            // executed; that is why toString comes after it.
            dbUtil.beforeModify( connection, this.dbEntry, this.sqlStmt, SQLStmtType.DELETE );

            final String sql = this.sqlStmt.toString();

            logger.debug( 40017, sql );

            this.servlet.getJDBCSource().execStatement(
                connection,
                sql,
                this.params.iterator(),
                logger );

            // Runs only when the statement succeeded; an exception skips it.
            dbUtil.afterModify( connection, this.dbEntry, SQLStmtType.DELETE );
        }
        catch( final SQLException e )
        {
            throw servlet.getSQLExceptionInterpreterInstance().interpret( e );
        }
    }

    /*
     * @see com.sybase.odata.producer.database.IDBRequest#buildSqlStmt(com.sybase.odata.producer.database.DBEntry)
     */
    @Override
    public void buildSqlStmt( final DBEntry dbEntry )
    {
        final DBUtil dbUtil = servlet.getDBUtilInstance();
        boolean first = true;

        this.dbEntry = dbEntry;
        this.sqlStmt.append( "DELETE FROM " );
        // The alias "t1" is dropped for DELETE, so the result reads, for example, DELETE FROM
        // "own"."tab" WHERE "id" = ?;
        this.sqlStmt.append( dbUtil.getSQLName( dbEntry.getTableMetadata(), "t1", SQLStmtType.DELETE ) );
        this.sqlStmt.append( " WHERE " );
        
        for( ColumnValue dbPair : dbEntry )
        {
            final Column column = dbPair.getMetadata();

            if( !first )
            {
                this.sqlStmt.append( " AND " );
            }
            else
            {
                first = false;
            }

            this.sqlStmt.append( dbUtil.getSQLName( column, "t1", SQLStmtType.DELETE) + " = ?" );
            // Bind values are added in the same order as their placeholders.
            this.params.add( dbPair.getDBValue() );
        }

        this.sqlStmt.append( dbUtil.addSQLTerminator() );
    }

    @Override
    public DBEntry getDBEntry()
    {
        return this.dbEntry;
    }
}
