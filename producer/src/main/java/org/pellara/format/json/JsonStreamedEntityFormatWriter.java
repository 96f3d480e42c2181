/*
 * Wraps the entity calls inherited from JsonStreamedFormatWriter in a document: start opens the
 * "d" member, and end closes it and flushes.
 */
package org.pellara.format.json;

import java.io.Writer;

import org.pellara.format.StreamedEntityFormatWriter;
import org.pellara.util.IURIInfo;

/**
 * A StreamedEntityFormatWriter implementation using verbose JSON: {@code {"d":{entity}}}.
 */
public class JsonStreamedEntityFormatWriter extends JsonStreamedFormatWriter implements StreamedEntityFormatWriter {

  /**
   * @param jsonp the JSONP callback to wrap the document in, or null
   */
  public JsonStreamedEntityFormatWriter(String jsonp, IURIInfo uriInfo, Writer w) {
    super(jsonp, uriInfo, w);
  }

  @Override
  public void start() {
    // After this, the inherited entity writing must supply the single value of "d".
    JsonFormatWriterUtil.run(() -> jsonUtil.startDocument("d"));
  }

  @Override
  public void end() {
    JsonFormatWriterUtil.run(() -> jsonUtil.endDocument());
  }
}
