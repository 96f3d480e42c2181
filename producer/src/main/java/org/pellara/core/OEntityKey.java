/*
 * Represents an entity key as an ordered list of named values and renders it in URI form. Each
 * value becomes a literal through InternalUtil.uriLiteral, using the value's own EDM type.
 */
package org.pellara.core;

import java.util.ArrayList;
import java.util.List;

import org.pellara.internal.InternalUtil;

/**
 * The key of an entity: one or more named values.
 */
public class OEntityKey {

  /** The key values in order. */
  private final List<OProperty<?>> values;

  private OEntityKey(List<OProperty<?>> values) {
    this.values = values;
  }

  /**
   * Creates a key from its property values, in order.
   *
   * @throws IllegalArgumentException if no value is given
   */
  public static OEntityKey create(List<OProperty<?>> values) {
    // A null list throws NullPointerException here, not the IllegalArgumentException.
    if (values.isEmpty())
      throw new IllegalArgumentException("An entity key needs a value");
    // Copied, so later changes to the caller's list do not alter the key.
    return new OEntityKey(new ArrayList<OProperty<?>>(values));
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
    // A single value is written bare, without its name, giving (1) rather than (Id=1).
    if (values.size() == 1)
      return InternalUtil.uriLiteral(values.get(0).getType(), values.get(0).getValue());
    StringBuilder sb = new StringBuilder();
    for (OProperty<?> p : values) {
      // The comma goes before every pair except the first, and pairs keep the order given to
      // create.
      if (sb.length() > 0)
        sb.append(',');
      sb.append(p.getName()).append('=').append(InternalUtil.uriLiteral(p.getType(), p.getValue()));
    }
    return sb.toString();
  }

  /** @return {@link #toKeyString()} */
  @Override
  public String toString() {
    return toKeyString();
  }
}
