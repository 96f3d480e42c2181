/*
 * Parses a single-property JSON body into an OProperty typed by the settings' entity type.
 */
package org.pellara.format.json;

import java.io.Reader;
import java.util.Map;

import org.pellara.core.OProperty;
import org.pellara.format.FormatParser;
import org.pellara.format.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads a property of an entity of the set from {@code {"d":{"Name":value}}} or
 * {@code {"Name":value}}.
 */
public class JsonPropertyFormatParser extends JsonFormatParser implements FormatParser<OProperty<?>> {

  public JsonPropertyFormatParser(Settings settings) {
    super(settings);
  }

  @Override
  public OProperty<?> parse(Reader reader) {
    JsonObject o = read(reader);
    // Exactly one member is needed, so an empty object or a second member fails.
    if (o.size() != 1)
      throw new IllegalArgumentException("Not a single property");
    Map.Entry<String, JsonElement> p = o.entrySet().iterator().next();
    // The member name picks the property; readProperty rejects names the type lacks and complex
    // properties.
    return readProperty(settings.metadata.getEdmEntitySet(settings.entitySetName).getType(), p.getKey(), p.getValue());
  }
}
