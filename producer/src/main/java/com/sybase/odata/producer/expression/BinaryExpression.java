/*
 * Holds a parsed binary $filter operation as a fixed left operand, operator and right operand,
 * which consumers read through the getters. The operators cover logical, comparison and arithmetic
 * forms.
 */
package com.sybase.odata.producer.expression;

/**
 * A binary operation. The offset is that of the operator.
 */
public class BinaryExpression extends Expression {

    public enum BinaryOperator {
        AND, OR, EQUAL, NOT_EQUAL, LESS_THAN, LESS_EQUAL, GREATER_THAN, GREATER_EQUAL, ADD, SUBTRACT,
        MULTIPLY, DIVIDE, MOD
    }

    private final Expression left;
    private final BinaryOperator operator;
    private final Expression right;

    public BinaryExpression(Expression left, BinaryOperator operator, Expression right, int offset) {
        super(offset);
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() {
        return this.left;
    }

    public BinaryOperator getOperator() {
        return this.operator;
    }

    public Expression getRight() {
        return this.right;
    }
}
