/*
 * Builds one parameterized INSERT from the entry's columns into its table and leaves it in the
 * inherited sqlStmt and params buffers, which the inherited execute then runs.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.servlets.ODataServlet;

/**
 * One INSERT of a link (association) table row per instance: INSERT INTO "o"."t"( "a", "b" )
 * VALUES( ?, ? );. The row is not read back. A link row is deleted with DeleteEntry, and a link
 * over a foreign key is changed with UpdateEntry.
 */
public class LinkEntry extends ModifyEntry
{
    public LinkEntry( final ODataServlet servlet )
    {
        super( servlet, SQLStmtType.INSERT );
    }

    @Override
    public void buildSqlStmt( final DBEntry dbEntry )
    {
        final DBUtil dbUtil = servlet.getDBUtilInstance();
        final StringBuilder values = new StringBuilder();

        // Kept so that execute can hand the same entry to the beforeModify and afterModify hooks.
        this.dbEntry = dbEntry;
        this.sqlStmt.append( "INSERT INTO " );
        this.sqlStmt.append( dbUtil.getSQLName( dbEntry.getTableMetadata(), "t1", SQLStmtType.INSERT ) );
        this.sqlStmt.append( "( " );

        for( ColumnValue dbPair : dbEntry )
        {
            // A non-empty values list means a column was already written, so both lists get their
            // separator together and stay the same length.
            if( values.length() > 0 )
            {
                this.sqlStmt.append( ", " );
                values.append( ", " );
            }

            this.sqlStmt.append( dbUtil.getSQLName( dbPair.getMetadata(), "t1", SQLStmtType.INSERT ) );
            values.append( '?' );
            // Parameters are added in column order, so the nth ? in VALUES binds the nth column of
            // the entry.
            this.params.add( dbPair.getDBValue() );
        }

        this.sqlStmt.append( " ) VALUES( " ).append( values ).append( " )" );
        this.sqlStmt.append( dbUtil.addSQLTerminator() );
    }
}
