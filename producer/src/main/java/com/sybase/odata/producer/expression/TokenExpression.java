/*
 * Carries only an offset, so the parser can report where a punctuation or operator token stood.
 */
package com.sybase.odata.producer.expression;

/**
 * The value of an operator, parenthesis, comma, slash or method-name token, which only carries
 * the token's offset to the parser.
 */
public class TokenExpression extends Expression {

    public TokenExpression(int offset) {
        super(offset);
    }
}
