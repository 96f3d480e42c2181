/*
 * Base of the JSON parsers. read turns a body into one strict Gson object and unwraps a lone "d"
 * member. readProperty converts a member's value into an OProperty typed by the entity type, and
 * uses readValue for the text of scalars.
 */
package org.pellara.format.json;

import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.pellara.core.CoreException;
import org.pellara.core.OProperties;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmEntityType;
import org.pellara.edm.EdmProperty;
import org.pellara.edm.EdmSimpleType;
import org.pellara.format.Settings;
import org.pellara.internal.InternalUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

/**
 * What the JSON parsers share: strict reading of a body into a Gson tree, with or without the
 * {@code "d"} wrapper, and reading of typed property values.
 */
abstract class JsonFormatParser {

  /** \/Date(ms)\/ or \/Date(ms+offset minutes)\/, as read (the escapes are gone). */
  private static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d+)?\\)/");

  protected final Settings settings;

  protected JsonFormatParser(Settings settings) {
    this.settings = settings;
  }

  /**
   * @return the object of the body, or the object in its {@code "d"} member if that is its only
   *         member
   * @throws RuntimeException if the body is not one JSON object
   */
  static JsonObject read(Reader reader) {
    try {
      JsonReader jr = new JsonReader(reader);
      // Strict mode rejects lenient JSON such as comments, single quotes or unquoted names.
      jr.setStrictness(Strictness.STRICT);
      JsonElement e = JsonParser.parseReader(jr);
      // parseReader stops after the first value, so this check makes a body like {}{} fail.
      if (jr.peek() != JsonToken.END_DOCUMENT)
        throw new JsonSyntaxException("More than one JSON value");
      // A top-level array or scalar fails here.
      JsonObject o = e.getAsJsonObject();
      // Unwrapping needs d to be the only member and an object: {"d":{"A":1}} gives {"A":1}, but
      // {"d":1} or {"d":{},"x":1} are returned whole.
      return o.size() == 1 && o.has("d") && o.get("d").isJsonObject() ? o.getAsJsonObject("d") : o;
    } catch (IOException e) {
      throw new JsonSyntaxException(e);
    }
  }

  /**
   * Reads the value of the entity type's property of that name.
   *
   * @throws CoreException (1) if the type has no such property
   */
  static OProperty<?> readProperty(EdmEntityType type, String name, JsonElement value) {
    EdmProperty ep = type.findProperty(name);
    if (ep == null)
      throw new CoreException(CoreException.UNKNOWN_MEMBER, "No property " + name + " in " + type);
    // Complex properties are rejected.
    if (!ep.getType().isSimple())
      throw new IllegalArgumentException("Not a primitive property: " + name);
    EdmSimpleType<?> st = (EdmSimpleType<?>) ep.getType();
    // JSON null gives a null value, and an object or array value makes getAsJsonPrimitive throw.
    // Numbers and booleans are read through their text, so 42 is parsed from "42".
    return OProperties.simple(name, st, value.isJsonNull() ? null : readValue(st, value.getAsJsonPrimitive().getAsString()));
  }

  /** Reads a JSON scalar's text: DateTime(Offset) also as \/Date(ms)\/, others as literals. */
  private static Object readValue(EdmSimpleType<?> type, String s) {
    Matcher m = DATE.matcher(s);
    // Only DateTime and DateTimeOffset accept the /Date form; any other type, or a string that
    // does not match, is parsed as a literal.
    if ((type == EdmSimpleType.DATETIME || type == EdmSimpleType.DATETIMEOFFSET) && m.matches()) {
      long ms = Long.parseLong(m.group(1));
      if (type == EdmSimpleType.DATETIME)
        return InternalUtil.fromEpochMillis(ms);
      int offset = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
      // The offset is in minutes: /Date(0+120)/ gives epoch 0 in a zone offset of 120 × 60000 =
      // 7200000 ms, that is +02:00.
      return new DateTime(ms, DateTimeZone.forOffsetMillis(offset * 60000));
    }
    return InternalUtil.parseLiteral(type, s);
  }
}
