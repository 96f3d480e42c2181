/*
 * Builds one UPDATE. The SET list is made from the new entry's values, then from the reset columns
 * through getResetToDefaultSQL; the WHERE clause is made of AND-joined equalities over the key
 * entry. Parameters are added as their markers are written: set values first, then key values. If
 * nothing is to be set, sqlStmt and params stay empty, so the inherited execute returns at once
 * and no hook runs.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.servlets.ODataServlet;

import java.util.List;

/**
 * One UPDATE of a row per instance: UPDATE "o"."t" SET "c" = ?, "d" = DEFAULT WHERE "k" = ?;. The
 * row is the one whose columns equal the values of the key entry; buildSqlStmt takes the entry of
 * the new values (a null value sets NULL), and the reset columns get their defaults. With nothing
 * to set, no statement is built and execute does nothing.
 */
public class UpdateEntry extends ModifyEntry
{
    /**
     * Columns and values identifying the row; both fields are iterated in buildSqlStmt and must
     * not be null.
     */
    private DBEntry keyEntry;
    private List<Column> resetColumns;

    public UpdateEntry( final ODataServlet servlet, final DBEntry keyEntry, final List<Column> resetColumns )
    {
        super( servlet, SQLStmtType.UPDATE );
        this.keyEntry = keyEntry;
        this.resetColumns = resetColumns;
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
            // The reset text is appended without a parameter list, so it must carry no ? marker,
            // or the key parameters would bind to the wrong places.
            dbUtil.getResetToDefaultSQL( setList, dbUtil.getSQLName( column, "t1", SQLStmtType.UPDATE ), column );
        }

        // Empty only when the entry has no columns and no column is reset; params is then empty as
        // well.
        if( setList.length() == 0 )
        {
            return;
        }

        this.sqlStmt.append( "UPDATE " );
        this.sqlStmt.append( dbUtil.getSQLName( dbEntry.getTableMetadata(), "t1", SQLStmtType.UPDATE ) );
        this.sqlStmt.append( " SET " ).append( setList ).append( " WHERE " );

        boolean first = true;

        // Key parameters are added after every SET parameter, matching the WHERE clause's place at
        // the end.
        for( ColumnValue dbPair : this.keyEntry )
        {
            this.sqlStmt.append( first ? "" : " AND " );
            first = false;
            this.sqlStmt.append( dbUtil.getSQLName( dbPair.getMetadata(), "t1", SQLStmtType.UPDATE ) + " = ?" );
            this.params.add( dbPair.getDBValue() );
        }

        this.sqlStmt.append( dbUtil.addSQLTerminator() );
    }
}
