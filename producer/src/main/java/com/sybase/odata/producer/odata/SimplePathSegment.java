/*
 * Covers the path segments that carry only their type and no further data, routing them to
 * visit(SimplePathSegment).
 */
package com.sybase.odata.producer.odata;

/**
 * A $metadata, $batch, $links, $count or $value segment.
 */
public class SimplePathSegment extends ResourcePathSegment {

    public SimplePathSegment(PathSegmentType type) {
        super(type);
    }

    @Override
    public void accept(IVisitor visitor) throws ODataException {
        visitor.visit(this);
    }
}
