/*
 * Holds one Gson JsonWriter over the response Writer, together with the writing steps the JSON
 * writers share. A writer opens with startDocument or startResults, writes its values through json
 * or the helpers, and ends with endDocument or endResults. JSONP text goes straight to the Writer
 * around the JSON. The helpers leave objects and arrays open, so the calls must stay balanced.
 */
package org.pellara.format.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.pellara.core.OEntity;
import org.pellara.core.OLink;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmSimpleType;
import org.pellara.edm.EdmType;
import org.pellara.internal.InternalUtil;
import org.pellara.internal.URLUtil;
import org.pellara.util.IURIInfo;

import com.google.gson.stream.JsonWriter;

/**
 * Writes the parts of OData V2 verbose JSON documents through Gson's JsonWriter: the document
 * object (inside a JSONP callback if one is given), entities with their __metadata and links, and
 * typed values. The methods throw IOException; the public writers wrap their calls in
 * {@link #run}.
 */
class JsonFormatWriterUtil {

  /** A piece of writing that may throw IOException. */
  interface Step {
    void run() throws IOException;
  }

  /**
   * Package-visible so writers can add members directly between helper calls.
   */
  final JsonWriter json;
  private final Writer w;
  private final String jsonp;
  private final IURIInfo uriInfo;

  JsonFormatWriterUtil(String jsonp, IURIInfo uriInfo, Writer w) {
    this.w = w;
    this.jsonp = jsonp;
    this.uriInfo = uriInfo;
    json = new JsonWriter(w);
  }

  /** Runs s; an IOException becomes an UncheckedIOException. */
  static void run(Step s) {
    try {
      s.run();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Opens the document object and its one member, e.g. "d". */
  void startDocument(String name) throws IOException {
    // The callback prefix goes straight to w before any JSON, giving cb({…}) in the end.
    if (jsonp != null)
      w.write(jsonp + "(");
    // The open name must receive exactly one value before endDocument closes the object.
    json.beginObject().name(name);
  }

  /** Closes the document object and flushes the output. */
  void endDocument() throws IOException {
    // Flushing json first puts all the JSON text into w before the closing parenthesis.
    json.endObject().flush();
    if (jsonp != null)
      w.write(")");
    w.flush();
  }

  /**
   * Opens the entity's object and writes its __metadata (uri, type, etag) and its properties.
   */
  void startOEntity(OEntity oe) throws IOException {
    // The entity's object stays open after this, for its links and for the caller's endObject.
    json.beginObject().name("__metadata").beginObject();
    json.name("uri").value(baseUri() + URLUtil.entityPath(oe));
    json.name("type").value(oe.getEntityType().getFullyQualifiedTypeName());
    if (oe.getETag() != null)
      json.name("etag").value(oe.getETag());
    json.endObject();
    writeProperties(oe.getProperties());
  }

  /** Writes {@code "Nav":{"__deferred":{"uri":"…/Set(key)/Nav"}}}. */
  void writeDeferredLink(OLink link, OEntity parent) throws IOException {
    json.name(link.getTitle()).beginObject().name("__deferred").beginObject();
    // The link title serves both as the member name and as the last path segment after the
    // parent's entity path.
    json.name("uri").value(baseUri() + URLUtil.entityPath(parent) + "/" + link.getTitle());
    json.endObject().endObject();
  }

  /** The request URI, encoded, with its query. */
  String requestUri() {
    return uriInfo.getRequestUri().toString();
  }

  /** Opens {@code {"d":{["__count":"n",]"results":[}}. */
  void startResults(Integer count) throws IOException {
    // The count is written as a string, so 12 gives "__count":"12"; the results array is left open
    // for the entries.
    startDocument("d");
    json.beginObject();
    if (count != null)
      json.name("__count").value(count.toString());
    json.name("results").beginArray();
  }

  /**
   * Closes the results, adds {@code "__next"} and {@code "__delta"} if not null, and ends the
   * document.
   */
  void endResults(String nextLink, String deltaLink) throws IOException {
    // __next and __delta follow the array inside the same object, and endDocument then closes the
    // outer one.
    json.endArray();
    if (nextLink != null)
      json.name("__next").value(nextLink);
    if (deltaLink != null)
      json.name("__delta").value(deltaLink);
    json.endObject();
    endDocument();
  }

  /** Writes a complex object: {@code {"__metadata":{"type":…},props…}}. */
  void writeComplex(String typeName, List<OProperty<?>> properties) throws IOException {
    // A complex object's __metadata holds only its type, with no uri.
    json.beginObject().name("__metadata").beginObject().name("type").value(typeName).endObject();
    writeProperties(properties);
    json.endObject();
  }

  private void writeProperties(List<OProperty<?>> properties) throws IOException {
    for (OProperty<?> p : properties) {
      // Each name needs exactly one value from writeValue.
      json.name(p.getName());
      writeValue(p.getType(), p.getValue());
    }
  }

  /**
   * Writes a value: numbers and booleans as such, but Int64 and Decimal as strings; DateTime as
   * "\/Date(ms)\/"; other types (Binary base64, Time PT..) as their literal string; a complex
   * value (a List of OProperty) as an object.
   */
  @SuppressWarnings("unchecked")
  void writeValue(EdmType type, Object value) throws IOException {
    // The order of the checks matters: null comes first, so a null complex value is never cast.
    // DateTime goes through jsonValue so that "\/Date(1000)\/" keeps its escaped slashes, which
    // value() would escape again. Int64 and Decimal skip the number branch and are written as
    // literal strings. NaN and infinities also fall through to the literal, since a JSON number
    // cannot hold them.
    if (value == null)
      json.nullValue();
    else if (!type.isSimple())
      writeComplex(type.getFullyQualifiedTypeName(), (List<OProperty<?>>) value);
    else if (type == EdmSimpleType.DATETIME)
      json.jsonValue("\"\\/Date(" + InternalUtil.toEpochMillis((LocalDateTime) value) + ")\\/\"");
    else if (type == EdmSimpleType.BOOLEAN)
      json.value((Boolean) value);
    else if (value instanceof Number && type != EdmSimpleType.INT64 && type != EdmSimpleType.DECIMAL
        && Double.isFinite(((Number) value).doubleValue()))
      json.value((Number) value);
    else
      json.value(InternalUtil.formatLiteral(type, value));
  }

  private String baseUri() {
    return uriInfo.getBaseUri().toString();
  }
}
