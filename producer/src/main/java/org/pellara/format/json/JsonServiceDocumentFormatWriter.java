/*
 * Lists the entity set names of an EdmDataServices as a verbose JSON service document, optionally
 * inside a JSONP callback.
 */
package org.pellara.format.json;

import java.io.Writer;

import org.pellara.edm.EdmDataServices;
import org.pellara.edm.EdmEntitySet;
import org.pellara.format.FormatWriter;
import org.pellara.util.IURIInfo;

/**
 * Writes the service document as verbose JSON: {@code {"d":{"EntitySets":["Set",…]}}}.
 */
public class JsonServiceDocumentFormatWriter implements FormatWriter<EdmDataServices> {

  private final String jsonp;

  /**
   * @param jsonp the JSONP callback to wrap the document in, or null
   */
  public JsonServiceDocumentFormatWriter(String jsonp) {
    this.jsonp = jsonp;
  }

  @Override
  public String getContentType() {
    return "application/json;charset=utf-8";
  }

  @Override
  public void write(IURIInfo uriInfo, Writer w, EdmDataServices target) {
    // A new JsonFormatWriterUtil is made for each call, so between calls the writer holds nothing
    // but the callback.
    JsonFormatWriterUtil jsonUtil = new JsonFormatWriterUtil(jsonp, uriInfo, w);
    JsonFormatWriterUtil.run(() -> {
      jsonUtil.startDocument("d");
      jsonUtil.json.beginObject().name("EntitySets").beginArray();
      // Names appear in the order getEntitySets returns them; nothing else about a set is written.
      for (EdmEntitySet es : target.getEntitySets())
        jsonUtil.json.value(es.getName());
      jsonUtil.json.endArray().endObject();
      jsonUtil.endDocument();
    });
  }
}
