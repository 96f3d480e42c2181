/*
 * Streams a service operation result. start opens the results array and remembers the element
 * type, writeCT and writeObject each add one element, and end closes the document. writeSingleCT
 * instead writes a whole document on its own.
 */
package org.pellara.format.json;

import java.io.Writer;
import java.util.List;

import org.pellara.core.OProperty;
import org.pellara.edm.EdmType;
import org.pellara.format.StreamedCollectionFormatWriter;
import org.pellara.util.IURIInfo;

/**
 * Writes the result of a service operation as verbose JSON: {@code {"d":{"results":[…]}}} for a
 * collection, {@code {"d":{"Fn":{…}}}} for a single complex object.
 */
public class JsonStreamedCollectionFormatWriter implements StreamedCollectionFormatWriter {

  private final JsonFormatWriterUtil jsonUtil;
  /**
   * Set by start and used by every later write.
   */
  private String typeName;

  /**
   * @param jsonp the JSONP callback to wrap the document in, or null
   */
  public JsonStreamedCollectionFormatWriter(String jsonp, IURIInfo uriInfo, Writer w) {
    jsonUtil = new JsonFormatWriterUtil(jsonp, uriInfo, w);
  }

  @Override
  public void start(String name, String typeName) {
    // The name is not used; only the type shapes the elements.
    this.typeName = typeName;
    // No __count is written for operation results.
    JsonFormatWriterUtil.run(() -> jsonUtil.startResults(null));
  }

  @Override
  public void writeCT(List<OProperty<?>> properties) {
    JsonFormatWriterUtil.run(() -> jsonUtil.writeComplex(typeName, properties));
  }

  @Override
  public void writeObject(Object value) {
    // The simple type is looked up from typeName again for each value.
    JsonFormatWriterUtil.run(() -> jsonUtil.writeValue(EdmType.getSimple(typeName), value));
  }

  @Override
  public void end() {
    JsonFormatWriterUtil.run(() -> jsonUtil.endResults(null, null));
  }

  @Override
  public void writeSingleCT(String name, String typeName, List<OProperty<?>> properties) {
    JsonFormatWriterUtil.run(() -> {
      jsonUtil.startDocument("d");
      jsonUtil.json.beginObject().name(name);
      jsonUtil.writeComplex(typeName, properties);
      jsonUtil.json.endObject();
      jsonUtil.endDocument();
    });
  }
}
