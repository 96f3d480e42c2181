/*
 * Holds a prefix operator, NOT for logical negation or NEGATE for unary minus, and the single
 * operand it applies to.
 */
package com.sybase.odata.producer.expression;

/**
 * A "not" or a unary minus. The offset is that of the operator.
 */
public class UnaryExpression extends Expression {

    public enum UnaryOperator {
        NOT, NEGATE
    }

    private final UnaryOperator operator;
    private final Expression operand;

    public UnaryExpression(UnaryOperator operator, Expression operand, int offset) {
        super(offset);
        this.operator = operator;
        this.operand = operand;
    }

    public UnaryOperator getOperator() {
        return this.operator;
    }

    public Expression getOperand() {
        return this.operand;
    }
}
