/*
 * Models one parsed resource path segment with a fixed type and a visitor hook. Each concrete
 * segment's accept calls the visit overload for its own class, so code that walks a path handles
 * every kind without casts.
 */
package com.sybase.odata.producer.odata;

/**
 * One resolved segment of a resource path.
 */
public abstract class ResourcePathSegment {

    /**
     * Receives each kind of segment.
     */
    public interface IVisitor {
        public void visit(SimplePathSegment segment) throws ODataException;

        public void visit(EntityPathSegment segment) throws ODataException;

        public void visit(FunctionImportPathSegment segment) throws ODataException;

        public void visit(PropertyPathSegment segment) throws ODataException;
    }

    private final PathSegmentType type;

    protected ResourcePathSegment(PathSegmentType type) {
        this.type = type;
    }

    public PathSegmentType getType() {
        return this.type;
    }

    /**
     * Each subclass must call visitor.visit(this), so that overload resolution picks the visit
     * method for its own class; an ODataException from the visitor passes through unchanged.
     */
    public abstract void accept(IVisitor visitor) throws ODataException;
}
