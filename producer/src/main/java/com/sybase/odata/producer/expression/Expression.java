/*
 * Base of every $filter node; it fixes the node's source offset once, at construction.
 */
package com.sybase.odata.producer.expression;

/**
 * A node of a parsed $filter expression. The offset is the node's character position in the
 * $filter value.
 */
public abstract class Expression {

    private final int offset;

    protected Expression(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return this.offset;
    }
}
