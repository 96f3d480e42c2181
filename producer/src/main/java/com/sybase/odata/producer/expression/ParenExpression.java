/*
 * Keeps an explicit parenthesised group in the tree, so the inner expression and the position of
 * its parenthesis stay available.
 */
package com.sybase.odata.producer.expression;

/**
 * An expression in parentheses. The offset is that of the open parenthesis.
 */
public class ParenExpression extends Expression {

    private final Expression expression;

    public ParenExpression(Expression expression, int offset) {
        super(offset);
        this.expression = expression;
    }

    public Expression getExpression() {
        return this.expression;
    }
}
