/*
 * Runs a statement that a subclass has already written into sqlStmt and params through its
 * buildSqlStmt, which must be called before execute. The database hook beforeModify receives the
 * builder itself, and the text is taken only after it returns, so any change it makes is part of
 * the SQL that runs. afterModify runs only when execStatement returned without an SQLException.
 * Every SQLException is passed to the servlet's interpreter, and the exception it returns is
 * thrown instead.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * The running of one built INSERT or UPDATE statement, as DeleteEntry runs its DELETE: between
 * beforeModify and afterModify, with its parameters. A request whose statement is empty does
 * nothing.
 */
abstract class ModifyEntry implements IDBRequest
{
    protected final ODataServlet servlet;
    protected final StringBuilder sqlStmt = new StringBuilder();
    /**
     * Values for the ? markers, in the order they appear in sqlStmt; their iterator is handed to
     * execStatement for binding.
     */
    protected final List<DBValue<?>> params = new LinkedList<DBValue<?>>();
    /**
     * Set by the subclass in buildSqlStmt; it stays null until then.
     */
    protected DBEntry dbEntry;
    private final SQLStmtType stmtType;

    protected ModifyEntry( final ODataServlet servlet, final SQLStmtType stmtType )
    {
        this.servlet = servlet;
        this.stmtType = stmtType;
    }

    @Override
    public void execute( final Connection connection, final ProducerLogger logger ) throws UnresolvedException
    {
        final DBUtil dbUtil = this.servlet.getDBUtilInstance();

        // An empty statement means buildSqlStmt wrote nothing, for example an UpdateEntry with
        // nothing to set, and then neither hook runs.
        if( this.sqlStmt.length() == 0 )
        {
            return;
        }

        try
        {
            dbUtil.beforeModify( connection, this.dbEntry, this.sqlStmt, this.stmtType );

            final String sql = this.sqlStmt.toString();

            logger.debug( 40017, sql );

            this.servlet.getJDBCSource().execStatement( connection, sql, this.params.iterator(), logger );

            // Reached only when the statement ran without an SQLException.
            dbUtil.afterModify( connection, this.dbEntry, this.stmtType );
        }
        catch( final SQLException e )
        {
            throw servlet.getSQLExceptionInterpreterInstance().interpret( e );
        }
    }

    @Override
    public DBEntry getDBEntry()
    {
        return this.dbEntry;
    }
}
