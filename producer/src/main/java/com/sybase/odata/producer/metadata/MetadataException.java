/*
 * Carries a numeric message code and its arguments up to UnresolvedException for failures to build
 * OData metadata from database metadata or a model.
 */
package com.sybase.odata.producer.metadata;

import com.sybase.odata.producer.util.UnresolvedException;

/**
 * Raised when the database metadata or the model cannot be turned into OData metadata.
 */
public class MetadataException extends UnresolvedException {
    private static final long serialVersionUID = 1L;

    public MetadataException(int code, Object... args) {
        super(code, args);
    }
}
