package com.sybase.odata.producer.database;

import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * One INSERT of a link (association) table row per instance: INSERT INTO "o"."t"( "a", "b" )
 * VALUES( ?, ? );. The row is not read back. A link row is deleted with DeleteEntry, and a link
 * over a foreign key is changed with UpdateEntry.
 */
public class LinkEntry implements IDBRequest
{
    private ODataServlet servlet;
    private StringBuilder sqlStmt;
    private List<DBValue<?>> params;
    private DBEntry dbEntry;

    public LinkEntry( final ODataServlet servlet )
    {
        this.servlet = servlet;

        this.params = new LinkedList<DBValue<?>>();
        this.sqlStmt = new StringBuilder();

        this.dbEntry = null;
    }

    @Override
    public void execute( final Connection connection, final ProducerLogger logger ) throws UnresolvedException
    {
        final DBUtil dbUtil = this.servlet.getDBUtilInstance();

        try
        {
            dbUtil.beforeModify( connection, this.dbEntry, this.sqlStmt, SQLStmtType.INSERT );

            final String sql = this.sqlStmt.toString();

            logger.debug( 40017, sql );

            this.servlet.getJDBCSource().execStatement( connection, sql, this.params.iterator(), logger );

            dbUtil.afterModify( connection, this.dbEntry, SQLStmtType.INSERT );
        }
        catch( final SQLException e )
        {
            throw servlet.getSQLExceptionInterpreterInstance().interpret( e );
        }
    }

    @Override
    public void buildSqlStmt( final DBEntry dbEntry )
    {
        final DBUtil dbUtil = servlet.getDBUtilInstance();
        final StringBuilder values = new StringBuilder();

        this.dbEntry = dbEntry;
        this.sqlStmt.append( "INSERT INTO " );
        this.sqlStmt.append( dbUtil.getSQLName( dbEntry.getTableMetadata(), "t1", SQLStmtType.INSERT ) );
        this.sqlStmt.append( "( " );

        for( ColumnValue dbPair : dbEntry )
        {
            if( values.length() > 0 )
            {
                this.sqlStmt.append( ", " );
                values.append( ", " );
            }

            this.sqlStmt.append( dbUtil.getSQLName( dbPair.getMetadata(), "t1", SQLStmtType.INSERT ) );
            values.append( '?' );
            this.params.add( dbPair.getDBValue() );
        }

        this.sqlStmt.append( " ) VALUES( " ).append( values ).append( " )" );
        this.sqlStmt.append( dbUtil.addSQLTerminator() );
    }

    @Override
    public DBEntry getDBEntry()
    {
        return this.dbEntry;
    }
}
