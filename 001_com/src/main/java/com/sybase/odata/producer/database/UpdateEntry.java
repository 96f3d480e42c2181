package com.sybase.odata.producer.database;

import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * One UPDATE of a row per instance: UPDATE "o"."t" SET "c" = ?, "d" = DEFAULT WHERE "k" = ?;. The
 * row is the one whose columns equal the values of the key entry; buildSqlStmt takes the entry of
 * the new values (a null value sets NULL), and the reset columns get their defaults. With nothing
 * to set, no statement is built and execute does nothing.
 */
public class UpdateEntry implements IDBRequest
{
    private ODataServlet servlet;
    private DBEntry keyEntry;
    private List<Column> resetColumns;
    private StringBuilder sqlStmt;
    private List<DBValue<?>> params;
    private DBEntry dbEntry;

    public UpdateEntry( final ODataServlet servlet, final DBEntry keyEntry, final List<Column> resetColumns )
    {
        this.servlet = servlet;
        this.keyEntry = keyEntry;
        this.resetColumns = resetColumns;

        this.params = new LinkedList<DBValue<?>>();
        this.sqlStmt = new StringBuilder();

        this.dbEntry = null;
    }

    @Override
    public void execute( final Connection connection, final ProducerLogger logger ) throws UnresolvedException
    {
        final DBUtil dbUtil = this.servlet.getDBUtilInstance();

        if( this.sqlStmt.length() == 0 )
        {
            return;
        }

        try
        {
            dbUtil.beforeModify( connection, this.dbEntry, this.sqlStmt, SQLStmtType.UPDATE );

            final String sql = this.sqlStmt.toString();

            logger.debug( 40017, sql );

            this.servlet.getJDBCSource().execStatement( connection, sql, this.params.iterator(), logger );

            dbUtil.afterModify( connection, this.dbEntry, SQLStmtType.UPDATE );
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
        final StringBuilder setList = new StringBuilder();

        this.dbEntry = dbEntry;

        // The SET parameters are added first, matching their places before the WHERE clause
        for( ColumnValue dbPair : dbEntry )
        {
            setList.append( setList.length() == 0 ? "" : ", " );
            setList.append( dbUtil.getSQLName( dbPair.getMetadata(), "t1", SQLStmtType.UPDATE ) + " = ?" );
            this.params.add( dbPair.getDBValue() );
        }

        for( Column column : this.resetColumns )
        {
            setList.append( setList.length() == 0 ? "" : ", " );
            dbUtil.getResetToDefaultSQL( setList, dbUtil.getSQLName( column, "t1", SQLStmtType.UPDATE ), column );
        }

        if( setList.length() == 0 )
        {
            return;
        }

        this.sqlStmt.append( "UPDATE " );
        this.sqlStmt.append( dbUtil.getSQLName( dbEntry.getTableMetadata(), "t1", SQLStmtType.UPDATE ) );
        this.sqlStmt.append( " SET " ).append( setList ).append( " WHERE " );

        boolean first = true;

        for( ColumnValue dbPair : this.keyEntry )
        {
            this.sqlStmt.append( first ? "" : " AND " );
            first = false;
            this.sqlStmt.append( dbUtil.getSQLName( dbPair.getMetadata(), "t1", SQLStmtType.UPDATE ) + " = ?" );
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
