/*
 * Builds OProperty values for primitive types, first bringing the value to the type's Java class
 * through coerce. Null, and values already of that class, pass through unchanged. Strings are
 * parsed as literals, while numbers and Dates are converted according to the target type. Anything
 * else throws.
 */
package org.pellara.core;

import java.math.BigDecimal;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.pellara.edm.EdmSimpleType;
import org.pellara.internal.InternalUtil;

/**
 * Factory for {@link OProperty} values.
 */
public class OProperties {

  private OProperties() {
  }

  /**
   * A property of a primitive type. The value is brought to the type's Java class
   * ({@link EdmSimpleType#getJavaType()}): numbers are narrowed or widened, java.util.Date and
   * java.sql.Timestamp become joda values, and a String is read as the type's Atom literal.
   *
   * @throws IllegalArgumentException if the value does not fit the type
   */
  public static OProperty<?> simple(String name, EdmSimpleType<?> type, Object value) {
    return new OProperty<Object>(name, type, coerce(type, value));
  }

  private static Object coerce(EdmSimpleType<?> t, Object v) {
    if (v == null || t.getJavaType().isInstance(v))
      return v;
    if (v instanceof String)
      return InternalUtil.parseLiteral(t, (String) v);
    if (v instanceof Number) {
      Number n = (Number) v;
      // Edm.Byte shares INT16's Short class. shortValue truncates without a range check, e.g.
      // Integer 70000 gives 4464 and Double 2.9 gives 2.
      if (t == EdmSimpleType.INT16 || t == EdmSimpleType.BYTE)
        return n.shortValue();
      if (t == EdmSimpleType.SBYTE)
        return n.byteValue();
      if (t == EdmSimpleType.INT32)
        return n.intValue();
      if (t == EdmSimpleType.INT64)
        return n.longValue();
      if (t == EdmSimpleType.DOUBLE)
        return n.doubleValue();
      if (t == EdmSimpleType.SINGLE)
        return n.floatValue();
      // Goes through toString, so a Double 0.1 becomes exactly 0.1 rather than its binary
      // expansion.
      if (t == EdmSimpleType.DECIMAL)
        return new BigDecimal(n.toString());
      // Any non-zero int value is true; a Double 0.5 truncates to 0 and so gives false.
      if (t == EdmSimpleType.BOOLEAN)
        return n.intValue() != 0;
    }
    if (v instanceof Date) {
      Date d = (Date) v;
      if (t == EdmSimpleType.DATETIME)
        return LocalDateTime.fromDateFields(d);
      if (t == EdmSimpleType.DATETIMEOFFSET)
        return new DateTime(d);
      if (t == EdmSimpleType.TIME)
        return LocalTime.fromDateFields(d);
    }
    // Reached for a Number or Date whose target type has no branch above, such as a Number for
    // Edm.String, and for any other class.
    throw new IllegalArgumentException("A " + v.getClass().getName() + " is not a " + t);
  }
}
