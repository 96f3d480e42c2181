/*
 * Represents a $filter property reference that starts with only its name and is later bound to a
 * StatementColumn through the one setter.
 */
package com.sybase.odata.producer.expression;

import com.sybase.odata.producer.database.StatementColumn;

/**
 * A property name. The lexer creates it with the name; the SQL builder resolves it to a column
 * with setStatementColumn, or creates it from the column directly.
 */
public class IdentifierExpression extends Expression {

    private final String name;
    private StatementColumn statementColumn;

    public IdentifierExpression(String name, int offset) {
        super(offset);
        this.name = name;
    }

    public IdentifierExpression(StatementColumn statementColumn) {
        // A node built from a column has no name and offset -1, since it has no position in the
        // $filter text.
        this(null, -1);
        this.statementColumn = statementColumn;
    }

    /**
     * Returns the name as written in $filter, or null for a node created from a column.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns null until the identifier is resolved.
     */
    public StatementColumn getStatementColumn() {
        return this.statementColumn;
    }

    public void setStatementColumn(StatementColumn statementColumn) {
        this.statementColumn = statementColumn;
    }
}
