/*
 * Holds a navigation path of two or more identifiers in order. The parser creates it from the
 * first two and appends each further segment.
 */
package com.sybase.odata.producer.expression;

import java.util.ArrayList;
import java.util.List;

/**
 * A member path such as a/b/c, kept as one flat list of identifiers. The offset is that of the
 * first identifier.
 */
public class MemberExpression extends Expression {

    /**
     * getProperties returns this list itself, so the path is never copied.
     */
    private final List<IdentifierExpression> properties = new ArrayList<IdentifierExpression>();

    public MemberExpression(IdentifierExpression first, IdentifierExpression second) {
        super(first.getOffset());
        this.properties.add(first);
        this.properties.add(second);
    }

    /**
     * Appends the next identifier of the path.
     */
    public void addProperty(IdentifierExpression property) {
        this.properties.add(property);
    }

    public List<IdentifierExpression> getProperties() {
        return this.properties;
    }
}
