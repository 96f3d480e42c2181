/*
 * Describes one property of an entity or complex type for $metadata: its name, EDM type,
 * nullability and optional facets. Every value is fixed at construction and returned as stored.
 */
package org.pellara.edm;

/**
 * A property of an entity or complex type, with the facets written to $metadata (null: not set).
 */
public class EdmProperty {

  private final String name;
  private final EdmType type;
  /**
   * A primitive, so nullability is always set, unlike the boxed facets below.
   */
  private final boolean nullable;
  /**
   * Boxed so that null can mean a facet left out, which differs from a stated value such as a
   * maxLength of 0.
   */
  private final Integer maxLength;
  private final Boolean fixedLength;
  private final Integer precision;
  private final Integer scale;
  /**
   * Kept as a string; this class does not check its value.
   */
  private final String concurrencyMode;

  /**
   * @param concurrencyMode "Fixed" for a property that takes part in the ETag, else null
   */
  public EdmProperty(String name, EdmType type, boolean nullable, Integer maxLength,
      Boolean fixedLength, Integer precision, Integer scale, String concurrencyMode) {
    this.name = name;
    this.type = type;
    this.nullable = nullable;
    this.maxLength = maxLength;
    this.fixedLength = fixedLength;
    this.precision = precision;
    this.scale = scale;
    this.concurrencyMode = concurrencyMode;
  }

  public String getName() {
    return name;
  }

  public EdmType getType() {
    return type;
  }

  public boolean isNullable() {
    return nullable;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public Boolean getFixedLength() {
    return fixedLength;
  }

  public Integer getPrecision() {
    return precision;
  }

  public Integer getScale() {
    return scale;
  }

  public String getConcurrencyMode() {
    return concurrencyMode;
  }
}
