/*
 * Serialises an ODataException as a verbose JSON error document, optionally inside a JSONP
 * callback, with JsonFormatWriterUtil writing the document frame.
 */
package org.pellara.format.json;

import java.io.Writer;

import org.pellara.format.FormatWriter;
import org.pellara.producer.exceptions.ODataException;
import org.pellara.util.IURIInfo;

/**
 * Writes an error as JSON: {@code {"error":{"code":"30000","message":{"lang":"en-US","value":"…"}}}}.
 */
public class JsonErrorFormatWriter implements FormatWriter<ODataException> {

  private final String jsonp;

  /**
   * @param jsonp the JSONP callback to wrap the document in, or null
   */
  public JsonErrorFormatWriter(String jsonp) {
    this.jsonp = jsonp;
  }

  @Override
  public String getContentType() {
    return "application/json;charset=utf-8";
  }

  @Override
  public void write(IURIInfo uriInfo, Writer w, ODataException target) {
    JsonFormatWriterUtil jsonUtil = new JsonFormatWriterUtil(jsonp, uriInfo, w);
    // run turns the IOException of any write into an UncheckedIOException.
    JsonFormatWriterUtil.run(() -> {
      jsonUtil.startDocument("error");
      // The code is written as a string, so 30000 becomes "30000"; startDocument has already
      // written the "error" name, so this object is its value.
      jsonUtil.json.beginObject().name("code").value(Integer.toString(target.getCode()));
      jsonUtil.json.name("message").beginObject().name("lang").value(target.getLang());
      jsonUtil.json.name("value").value(target.getMessage()).endObject().endObject();
      jsonUtil.endDocument();
    });
  }
}
