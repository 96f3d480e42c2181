/*
 * Wraps one parsed literal with its offset. The OProperty carries both type and value, and the
 * node never changes after construction.
 */
package com.sybase.odata.producer.expression;

import org.pellara.core.OProperty;

/**
 * A literal value, typed by its OProperty. The null literal holds a null OProperty.
 */
public class LiteralExpression extends Expression {

    private final OProperty<?> value;

    public LiteralExpression(OProperty<?> value, int offset) {
        super(offset);
        this.value = value;
    }

    public OProperty<?> getValue() {
        return this.value;
    }
}
