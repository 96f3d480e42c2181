/*
 * Converts OData V2 primitive values between Java objects and text: formatLiteral gives the
 * Atom/XML form, parseLiteral reads it back, and uriLiteral wraps formatLiteral in typed URI
 * syntax. Types are matched by identity against the EdmSimpleType constants. The Joda-Time
 * formatters and the duration pattern are static because they are immutable and reused by every
 * call.
 */
package org.pellara.internal;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.pellara.edm.EdmSimpleType;
import org.pellara.edm.EdmType;
import org.pellara.repack.org.apache.commons.codec.binary.Base64;

/**
 * The OData V2 text forms of the primitive values (as in Atom/XML, and in JSON where that uses a
 * string), their parsing, and their URI literals.
 */
public class InternalUtil {

  private static final DateTimeFormatter UPDATED = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZoneUTC();
  /**
   * DateTime values carry no offset. SECONDS is used when the millisecond is zero and MILLIS
   * otherwise, so 05:06:07.000 prints as 05:06:07 and 05:06:07.250 keeps .250.
   */
  private static final DateTimeFormatter SECONDS = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
  private static final DateTimeFormatter MILLIS = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
  /**
   * withOffsetParsed keeps the offset found in the text rather than converting the value to the
   * default zone.
   */
  private static final DateTimeFormatter PARSER = ISODateTimeFormat.dateTimeParser().withOffsetParsed();
  /**
   * The groups are 1 days, 2 hours, 3 minutes and 4 seconds with an optional fraction; every part
   * is optional.
   */
  private static final Pattern DURATION = Pattern.compile("-?P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?");

  private InternalUtil() {
  }

  /**
   * @return the instant in UTC without milliseconds, e.g. 2012-03-04T05:06:07Z (Atom updated)
   */
  public static String toString(DateTime dt) {
    return UPDATED.print(dt);
  }

  /**
   * @return the Atom/XML text of a value of the type, e.g. 12.50, 2012-03-04T05:06:07, PT13H20M,
   *         base64 for Binary; null for null
   */
  public static String formatLiteral(EdmType type, Object value) {
    if (value == null)
      return null;
    if (type == EdmSimpleType.BINARY)
      return Base64.encodeBase64String((byte[]) value);
    if (type == EdmSimpleType.DATETIME) {
      LocalDateTime ldt = (LocalDateTime) value;
      return (ldt.getMillisOfSecond() == 0 ? SECONDS : MILLIS).print(ldt);
    }
    if (type == EdmSimpleType.DATETIMEOFFSET) {
      DateTime dt = (DateTime) value;
      // An offset value prints in its own offset, with milliseconds only when they are non-zero,
      // for example 2012-03-04T05:06:07+02:00.
      return (dt.getMillisOfSecond() == 0 ? ISODateTimeFormat.dateTimeNoMillis() : ISODateTimeFormat.dateTime()).print(dt);
    }
    if (type == EdmSimpleType.TIME)
      return formatTime((LocalTime) value);
    if (type == EdmSimpleType.DECIMAL)
      return ((BigDecimal) value).toPlainString();
    if (type == EdmSimpleType.DOUBLE || type == EdmSimpleType.SINGLE) {
      double d = ((Number) value).doubleValue();
      // Only infinities are special-cased; NaN and finite values fall through to toString.
      if (Double.isInfinite(d))
        return d > 0 ? "INF" : "-INF";
    }
    return value.toString();
  }

  private static String formatTime(LocalTime t) {
    StringBuilder sb = new StringBuilder("PT");
    if (t.getHourOfDay() != 0)
      sb.append(t.getHourOfDay()).append('H');
    if (t.getMinuteOfHour() != 0)
      sb.append(t.getMinuteOfHour()).append('M');
    // Seconds are written when they are non-zero, when there is a fraction, or when nothing
    // follows PT yet (length 2), so midnight gives PT0S.
    if (t.getSecondOfMinute() != 0 || t.getMillisOfSecond() != 0 || sb.length() == 2) {
      sb.append(t.getSecondOfMinute());
      if (t.getMillisOfSecond() != 0)
        sb.append('.').append(String.format("%03d", t.getMillisOfSecond()).replaceAll("0+$", ""));
      sb.append('S');
    }
    return sb.toString();
  }

  /**
   * Reads the Atom/XML text of a value (the inverse of {@link #formatLiteral}). DateTime also
   * takes an offset, which is dropped; Time also takes 13:20:00; Boolean also takes 1 and 0.
   *
   * @return the value in the type's Java class; null for null
   * @throws IllegalArgumentException if the text is not a value of the type
   */
  public static Object parseLiteral(EdmSimpleType<?> type, String text) {
    if (text == null)
      return null;
    // Strings keep their whitespace; all other types are parsed from the trimmed text.
    if (type == EdmSimpleType.STRING)
      return text;
    String s = text.trim();
    if (type == EdmSimpleType.BINARY)
      return Base64.decodeBase64(s);
    if (type == EdmSimpleType.BOOLEAN) {
      if (s.equals("true") || s.equals("1"))
        return Boolean.TRUE;
      if (s.equals("false") || s.equals("0"))
        return Boolean.FALSE;
      throw new IllegalArgumentException("Not an Edm.Boolean: " + text);
    }
    if (type == EdmSimpleType.BYTE) {
      // Edm.Byte is unsigned, so it is parsed as a short and checked against 0..255, returning a
      // Short. 256 fails the check, and 40000 makes parseShort throw.
      short v = Short.parseShort(s);
      if (v < 0 || v > 255)
        throw new IllegalArgumentException("Not an Edm.Byte: " + text);
      return v;
    }
    if (type == EdmSimpleType.SBYTE)
      return Byte.parseByte(s);
    if (type == EdmSimpleType.INT16)
      return Short.parseShort(s);
    if (type == EdmSimpleType.INT32)
      return Integer.parseInt(s);
    if (type == EdmSimpleType.INT64)
      return Long.parseLong(s);
    if (type == EdmSimpleType.DECIMAL)
      return new BigDecimal(s);
    if (type == EdmSimpleType.DOUBLE)
      return parseDouble(s);
    // Single goes through the same double parsing, so INF and -INF work for it too.
    if (type == EdmSimpleType.SINGLE)
      return (float) parseDouble(s);
    if (type == EdmSimpleType.GUID)
      return UUID.fromString(s);
    // The wall-clock fields are kept as written: 2012-03-04T05:06:07+02:00 gives
    // 2012-03-04T05:06:07, not the UTC time.
    if (type == EdmSimpleType.DATETIME)
      return PARSER.parseDateTime(s).toLocalDateTime();
    if (type == EdmSimpleType.DATETIMEOFFSET)
      return PARSER.parseDateTime(s);
    if (type == EdmSimpleType.TIME)
      return parseTime(s);
    throw new IllegalArgumentException("Not a primitive type: " + type);
  }

  private static double parseDouble(String s) {
    if (s.equals("INF"))
      return Double.POSITIVE_INFINITY;
    if (s.equals("-INF"))
      return Double.NEGATIVE_INFINITY;
    return Double.parseDouble(s);
  }

  private static LocalTime parseTime(String s) {
    Matcher m = DURATION.matcher(s);
    if (!m.matches())
      return LocalTime.parse(s);
    // A negative duration or a non-zero day count is not a time of day; P0DT1H still passes.
    if (s.startsWith("-") || (m.group(1) != null && Integer.parseInt(m.group(1)) != 0))
      throw new IllegalArgumentException("Not a time of day: " + s);
    // Fractional seconds become milliseconds through movePointRight(3), so PT13H20M7.5S gives
    // 13:20:07.500. Digits beyond the millisecond are cut off by intValue.
    BigDecimal secs = m.group(4) == null ? BigDecimal.ZERO : new BigDecimal(m.group(4));
    return new LocalTime(0, 0).plusHours(m.group(2) == null ? 0 : Integer.parseInt(m.group(2)))
        .plusMinutes(m.group(3) == null ? 0 : Integer.parseInt(m.group(3)))
        .plusMillis(secs.movePointRight(3).intValue());
  }

  /**
   * @return the URI literal of a value, as in a key predicate: 5, 5L, 1.50M, 2.5d, 2.5f, 'a''b',
   *         guid'..', datetime'..', datetimeoffset'..', time'..', binary'0a0b', true, null
   */
  public static String uriLiteral(EdmType type, Object value) {
    if (value == null)
      return "null";
    if (type == EdmSimpleType.BINARY) {
      StringBuilder sb = new StringBuilder("binary'");
      for (byte b : (byte[]) value)
        sb.append(String.format("%02x", b & 0xff));
      return sb.append('\'').toString();
    }
    String lit = formatLiteral(type, value);
    // Quotes are doubled inside the literal: a'b becomes 'a''b'.
    if (type == EdmSimpleType.STRING)
      return "'" + lit.replace("'", "''") + "'";
    if (type == EdmSimpleType.INT64)
      return lit + "L";
    if (type == EdmSimpleType.DECIMAL)
      return lit + "M";
    if (type == EdmSimpleType.DOUBLE)
      return lit + "d";
    if (type == EdmSimpleType.SINGLE)
      return lit + "f";
    if (type == EdmSimpleType.GUID)
      return "guid'" + lit + "'";
    if (type == EdmSimpleType.DATETIME)
      return "datetime'" + lit + "'";
    if (type == EdmSimpleType.DATETIMEOFFSET)
      return "datetimeoffset'" + lit + "'";
    if (type == EdmSimpleType.TIME)
      return "time'" + lit + "'";
    return lit;
  }

  /** @return the instant of a DateTime value read as UTC, in milliseconds (JSON \/Date(ms)\/) */
  public static long toEpochMillis(LocalDateTime value) {
    // The local fields are read as UTC, so 1970-01-01T00:00:01 gives 1000; fromEpochMillis below
    // is the inverse.
    return value.toDateTime(DateTimeZone.UTC).getMillis();
  }

  /** @return the DateTime value of a UTC instant in milliseconds */
  public static LocalDateTime fromEpochMillis(long millis) {
    return new LocalDateTime(millis, DateTimeZone.UTC);
  }
}
