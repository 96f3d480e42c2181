/*
 * Holds the metadata Property that a path segment names, tagged PathSegmentType.PROPERTY so
 * visitors can tell it from other segments.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.metadata.Property;

/**
 * A property of the entity addressed by the previous segment.
 */
public class PropertyPathSegment extends ResourcePathSegment {

    private final Property property;

    public PropertyPathSegment(Property property) {
        super(PathSegmentType.PROPERTY);
        this.property = property;
    }

    public Property getProperty() {
        return this.property;
    }

    @Override
    public void accept(IVisitor visitor) throws ODataException {
        // The static type PropertyPathSegment picks the visitor's most specific visit overload.
        visitor.visit(this);
    }
}
