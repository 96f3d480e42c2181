package org.pellara.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.pellara.edm.EdmSimpleType;
import org.pellara.internal.InternalUtil;

/**
 * The key of an entity: one unnamed value, or one or more named values.
 */
public class OEntityKey {

  /** The key values in order; the name is null for a single unnamed value. */
  private final List<OProperty<?>> values;

  private OEntityKey(List<OProperty<?>> values) {
    this.values = Collections.unmodifiableList(values);
  }

  /**
   * Creates a key from one value (5, "a"), from OProperty values, from name/value pairs
   * ("A", 1, "B", "x"), or from one Collection holding any of these.
   *
   * @throws IllegalArgumentException if no value is given or a value has no Edm type
   */
  public static OEntityKey create(Object... values) {
    if (values.length == 1 && values[0] instanceof Collection)
      return create(((Collection<?>) values[0]).toArray());
    if (values.length == 0)
      throw new IllegalArgumentException("An entity key needs a value");
    List<OProperty<?>> props = new ArrayList<OProperty<?>>();
    if (values[0] instanceof OProperty) {
      for (Object v : values)
        props.add((OProperty<?>) v);
    } else if (values.length == 1) {
      props.add(prop(null, values[0]));
    } else {
      if (values.length % 2 != 0)
        throw new IllegalArgumentException("Entity key names and values must come in pairs");
      for (int i = 0; i < values.length; i += 2)
        props.add(prop((String) values[i], values[i + 1]));
    }
    return new OEntityKey(props);
  }

  private static OProperty<?> prop(String name, Object value) {
    EdmSimpleType<?> type = value == null ? null : EdmSimpleType.forJavaType(value.getClass());
    if (type == null)
      throw new IllegalArgumentException("No Edm type for key value " + value);
    return OProperties.simple(name, type, value);
  }

  /**
   * @return the value of a key with one value
   * @throws IllegalStateException if the key has several values
   */
  public Object asSingleValue() {
    if (values.size() != 1)
      throw new IllegalStateException("Not a single-valued key: " + this);
    return values.get(0).getValue();
  }

  /**
   * @return the key values in order; the name is null for a single unnamed value
   */
  public List<OProperty<?>> asComplexProperties() {
    return values;
  }

  /**
   * @return the key as written in a URI: (1), ('a''b') or (A=1,B='x')
   */
  public String toKeyString() {
    return "(" + toKeyStringWithoutParentheses() + ")";
  }

  /**
   * @return the key as in {@link #toKeyString()} without the parentheses
   */
  public String toKeyStringWithoutParentheses() {
    if (values.size() == 1)
      return InternalUtil.uriLiteral(values.get(0).getType(), values.get(0).getValue());
    StringBuilder sb = new StringBuilder();
    for (OProperty<?> p : values) {
      if (sb.length() > 0)
        sb.append(',');
      sb.append(p.getName()).append('=').append(InternalUtil.uriLiteral(p.getType(), p.getValue()));
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof OEntityKey && toKeyString().equals(((OEntityKey) o).toKeyString());
  }

  @Override
  public int hashCode() {
    return toKeyString().hashCode();
  }

  /** @return {@link #toKeyString()} */
  @Override
  public String toString() {
    return toKeyString();
  }
}
