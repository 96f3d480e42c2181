/*
 * Wraps the function import that a path names as a service operation. The PathSegmentType chosen
 * by ResourcePath gives the shape of its result, and accept dispatches to the matching visitor
 * overload.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.metadata.FunctionImport;

/**
 * A service operation. The type tells its result: none (SERVICEOP), a complex or primitive value,
 * or a collection of them.
 */
public class FunctionImportPathSegment extends ResourcePathSegment {

    private final FunctionImport functionImport;

    public FunctionImportPathSegment(PathSegmentType type, FunctionImport functionImport) {
        super(type);
        this.functionImport = functionImport;
    }

    public FunctionImport getFunctionImport() {
        return this.functionImport;
    }

    @Override
    public void accept(IVisitor visitor) throws ODataException {
        visitor.visit(this);
    }
}
