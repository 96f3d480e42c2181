/*
 * Writes a one-link $links response: start opens "d", writeLink supplies its value as an object
 * with a uri, and end closes and flushes.
 */
package org.pellara.format.json;

import java.io.Writer;

import org.pellara.format.SingleLink;
import org.pellara.format.StreamedLinkFormatWriter;
import org.pellara.util.IURIInfo;

/**
 * Writes the single link of a $links request as verbose JSON: {@code {"d":{"uri":"…"}}}.
 */
public class JsonStreamedLinkFormatWriter implements StreamedLinkFormatWriter {

  private final JsonFormatWriterUtil jsonUtil;

  /**
   * @param jsonp the JSONP callback to wrap the document in, or null
   */
  public JsonStreamedLinkFormatWriter(String jsonp, IURIInfo uriInfo, Writer w) {
    jsonUtil = new JsonFormatWriterUtil(jsonp, uriInfo, w);
  }

  @Override
  public void start() {
    JsonFormatWriterUtil.run(() -> jsonUtil.startDocument("d"));
  }

  @Override
  public void writeLink(SingleLink link) {
    // The uri is written as the link gives it, with no base URI added.
    JsonFormatWriterUtil.run(() -> jsonUtil.json.beginObject().name("uri").value(link.getUri()).endObject());
  }

  @Override
  public void end() {
    // Without end, the closing braces and the JSONP parenthesis are never written.
    JsonFormatWriterUtil.run(() -> jsonUtil.endDocument());
  }
}
