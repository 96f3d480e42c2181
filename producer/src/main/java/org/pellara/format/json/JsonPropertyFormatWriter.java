/*
 * Writes one OProperty of a PropertyResponse as a verbose JSON document, optionally inside a JSONP
 * callback, with the value formatted by JsonFormatWriterUtil.writeValue.
 */
package org.pellara.format.json;

import java.io.Writer;

import org.pellara.core.OProperty;
import org.pellara.format.FormatWriter;
import org.pellara.producer.PropertyResponse;
import org.pellara.util.IURIInfo;

/**
 * Writes one property as verbose JSON: {@code {"d":{"Name":value}}}.
 */
public class JsonPropertyFormatWriter implements FormatWriter<PropertyResponse> {

  private final String jsonp;

  /**
   * @param jsonp the JSONP callback to wrap the document in, or null
   */
  public JsonPropertyFormatWriter(String jsonp) {
    this.jsonp = jsonp;
  }

  @Override
  public String getContentType() {
    return "application/json;charset=utf-8";
  }

  @Override
  public void write(IURIInfo uriInfo, Writer w, PropertyResponse target) {
    OProperty<?> p = target.getProperty();
    JsonFormatWriterUtil jsonUtil = new JsonFormatWriterUtil(jsonp, uriInfo, w);
    // The whole document is written in one run, so any IOException surfaces as an
    // UncheckedIOException.
    JsonFormatWriterUtil.run(() -> {
      jsonUtil.startDocument("d");
      jsonUtil.json.beginObject().name(p.getName());
      // writeValue writes null, a typed scalar or a complex object, according to the property's
      // type.
      jsonUtil.writeValue(p.getType(), p.getValue());
      jsonUtil.json.endObject();
      jsonUtil.endDocument();
    });
  }
}
