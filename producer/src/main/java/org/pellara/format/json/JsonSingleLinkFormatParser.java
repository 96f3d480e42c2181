/*
 * Parses the body of a single-link request into a SingleLink.
 */
package org.pellara.format.json;

import java.io.Reader;

import org.pellara.format.FormatParser;
import org.pellara.format.Settings;
import org.pellara.format.SingleLink;
import org.pellara.format.SingleLinks;

import com.google.gson.JsonElement;

/**
 * Reads a link from {@code {"d":{"uri":"…"}}} or {@code {"uri":"…"}}.
 */
public class JsonSingleLinkFormatParser extends JsonFormatParser implements FormatParser<SingleLink> {

  public JsonSingleLinkFormatParser(Settings settings) {
    super(settings);
  }

  @Override
  public SingleLink parse(Reader reader) {
    JsonElement uri = read(reader).get("uri");
    // A missing uri, or one that is null, an object or an array, fails; a number is accepted
    // through its text.
    if (uri == null || !uri.isJsonPrimitive())
      throw new IllegalArgumentException("No uri in the link");
    // Surrounding whitespace is trimmed, so " Set(1) " gives "Set(1)".
    return SingleLinks.create(uri.getAsString().trim());
  }
}
