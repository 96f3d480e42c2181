/*
 * Streams a feed: startFeed opens the results array, the inherited entity methods add the entries,
 * and endFeed or endFeedDT close it with optional paging and delta links.
 */
package org.pellara.format.json;

import java.io.Writer;

import org.pellara.core.OEntity;
import org.pellara.format.StreamedFeedFormatWriter;
import org.pellara.internal.URLUtil;
import org.pellara.util.IURIInfo;

/**
 * A StreamedFeedFormatWriter implementation using verbose JSON:
 * {@code {"d":{["__count":"n",]"results":[…][,"__next":"…"]}}}.
 */
public class JsonStreamedFeedFormatWriter extends JsonStreamedFormatWriter implements StreamedFeedFormatWriter {

  /**
   * @param jsonp the JSONP callback to wrap the document in, or null
   */
  public JsonStreamedFeedFormatWriter(String jsonp, IURIInfo uriInfo, Writer w) {
    super(jsonp, uriInfo, w);
  }

  @Override
  public void startFeed(Integer inlineCount, String entitySetName) {
    // The entity set name is not used in JSON.
    JsonFormatWriterUtil.run(() -> jsonUtil.startResults(inlineCount));
  }

  @Override
  public void endFeed(String skipToken) {
    endFeedDT(null, skipToken);
  }

  /** Ends the feed as endFeed, adding {@code "__delta"} with the !deltatoken if one is given. */
  @Override
  public void endFeedDT(String deltaToken, String skipToken) {
    // Both links are built from the request URI. __next comes from the skip token and numEntities
    // kept by the base class, and __delta adds !deltatoken; a null token leaves its member out.
    JsonFormatWriterUtil.run(() -> jsonUtil.endResults(
        skipToken == null ? null : URLUtil.nextLink(jsonUtil.requestUri(), skipToken, numEntities),
        deltaToken == null ? null : URLUtil.withQueryParam(jsonUtil.requestUri(), "!deltatoken", deltaToken)));
  }

  /** Verbose JSON has no form for a deleted entity. */
  @Override
  public void writeTombstone(OEntity oe) {
    throw new UnsupportedOperationException("No deleted entries in JSON");
  }
}
