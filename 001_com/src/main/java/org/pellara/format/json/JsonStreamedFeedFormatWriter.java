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
    JsonFormatWriterUtil.run(() -> {
      jsonUtil.startDocument("d");
      jsonUtil.json.beginObject();
      if (inlineCount != null)
        jsonUtil.json.name("__count").value(inlineCount.toString());
      jsonUtil.json.name("results").beginArray();
    });
  }

  @Override
  public void endFeed(String skipToken) {
    endFeedDT(null, skipToken);
  }

  /** Ends the feed as endFeed, adding {@code "__delta"} with the !deltatoken if one is given. */
  @Override
  public void endFeedDT(String deltaToken, String skipToken) {
    JsonFormatWriterUtil.run(() -> {
      jsonUtil.json.endArray();
      if (skipToken != null)
        jsonUtil.json.name("__next").value(URLUtil.nextLink(jsonUtil.requestUri(), skipToken, numEntities));
      jsonUtil.writeFeedLink("__delta", "!deltatoken", deltaToken);
      jsonUtil.json.endObject();
      jsonUtil.endDocument();
    });
  }

  /** Verbose JSON has no form for a deleted entity. */
  @Override
  public void writeTombstone(OEntity oe) {
    throw new UnsupportedOperationException("No deleted entries in JSON");
  }
}
