/*
 * Streams a links collection: start opens the results array with an optional count, writeLink adds
 * one uri object each, and end closes it with an optional next link.
 */
package org.pellara.format.json;

import java.io.Writer;

import org.pellara.format.SingleLink;
import org.pellara.format.StreamedLinksFormatWriter;
import org.pellara.util.IURIInfo;

/**
 * Writes a collection of links as verbose JSON:
 * {@code {"d":{["__count":"n",]"results":[{"uri":"…"}…][,"__next":"…"]}}}.
 */
public class JsonStreamedLinksFormatWriter implements StreamedLinksFormatWriter {

  private final JsonFormatWriterUtil jsonUtil;

  /**
   * @param jsonp the JSONP callback to wrap the document in, or null
   */
  public JsonStreamedLinksFormatWriter(String jsonp, IURIInfo uriInfo, Writer w) {
    jsonUtil = new JsonFormatWriterUtil(jsonp, uriInfo, w);
  }

  @Override
  public void start(Integer count) {
    // A null count leaves out __count.
    JsonFormatWriterUtil.run(() -> jsonUtil.startResults(count));
  }

  @Override
  public void writeLink(SingleLink link) {
    // Each link's uri is written unchanged.
    JsonFormatWriterUtil.run(() -> jsonUtil.json.beginObject().name("uri").value(link.getUri()).endObject());
  }

  @Override
  public void end(String nextLink) {
    // No __delta is written for links.
    JsonFormatWriterUtil.run(() -> jsonUtil.endResults(nextLink, null));
  }
}
