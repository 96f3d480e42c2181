/*
 * A primitive property with its EDM type and facets, built either from explicit values or copied
 * from a database column. All facets are fixed at construction. Only the concurrency-token flag
 * can change, and ModelApplicator sets it after the entity type has been built.
 */
package com.sybase.odata.producer.metadata;

/**
 * A primitive property of an entity type, complex type or service operation.
 */
public class Property {
    private final String name;
    private final EdmType edmType;
    private final boolean nullable;
    private final Long maxLength;
    private final Integer precision;
    private final Integer scale;
    private final boolean fixedLength;
    /**
     * The only mutable field; it is false until setIsConcurrencyToken(true) is called for a column
     * named as the entity's concurrency token.
     */
    private boolean concurrencyToken;

    public Property(String name, EdmType edmType, boolean nullable, Long maxLength, Integer precision, Integer scale,
            boolean fixedLength) {
        this.name = name;
        this.edmType = edmType;
        this.nullable = nullable;
        this.maxLength = maxLength;
        this.precision = precision;
        this.scale = scale;
        this.fixedLength = fixedLength;
    }

    /** A property named name with the type and facets of the column. */
    public Property(String name, Column column) {
        // Takes the EDM type from the column's database type and copies its nullability, length,
        // precision, scale and fixed-length facets unchanged.
        this(name, column.getDBType().getEdmType(), column.getIsNullable(), column.getMaxLength(),
                column.getPrecision(), column.getScale(), column.getIsFixedLength());
    }

    public String getName() {
        return name;
    }

    public EdmType getEdmType() {
        return edmType;
    }

    public boolean getIsNullable() {
        return nullable;
    }

    /** Null if the type has no length; Constants.MAX_LENGTH for long types. */
    public Long getMaxLength() {
        return maxLength;
    }

    public Integer getPrecision() {
        return precision;
    }

    public Integer getScale() {
        return scale;
    }

    public boolean getIsFixedLength() {
        return fixedLength;
    }

    /** True if the entity's ETag is computed from this property (ConcurrencyMode "Fixed"). */
    public boolean getIsConcurrencyToken() {
        return concurrencyToken;
    }

    public void setIsConcurrencyToken(boolean concurrencyToken) {
        this.concurrencyToken = concurrencyToken;
    }

    /** The EDM type name, e.g. "Edm.Int32". */
    @Override
    public String toString() {
        return edmType.toString();
    }
}
