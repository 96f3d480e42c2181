/*
 * An immutable pair of a column's metadata and the alias of its table in one statement;
 * SQLQueryBuilder attaches one to each $filter name it resolves, such as t1 for the target or t2
 * and later aliases for joined tables.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.metadata.Column;

/**
 * A column as used in a statement: the column and the alias of its table there.
 */
public class StatementColumn {
    private final Column column;
    private final String tableAlias;

    /**
     * @param tableAlias the table's alias, e.g. "t1"; may be null
     */
    public StatementColumn(Column column, String tableAlias) {
        this.column = column;
        this.tableAlias = tableAlias;
    }

    public Column getColumnMetadata() {
        return column;
    }

    public String getTableAlias() {
        return tableAlias;
    }
}
