/*
 * Implements the entity and link hooks of StreamedFormatWriterBase with one JsonFormatWriterUtil.
 * Entities open and close objects, and links write their member name and wrapper. linkEmpty tracks
 * whether a single-entity link received its entity, so that ending the link can write null
 * instead.
 */
package org.pellara.format.json;

import java.io.Writer;

import org.pellara.core.OEntity;
import org.pellara.core.OLink;
import org.pellara.format.StreamedFormatWriterBase;
import org.pellara.util.IURIInfo;

/**
 * Common superclass for both JsonStreamedFeedFormatWriter and JsonStreamedEntityFormatWriter. An
 * entity is an object; a started link is {@code "Nav":{"results":[…]}} for a collection, else
 * {@code "Nav":{…}}, or {@code "Nav":null} if no entity is written in it.
 */
public class JsonStreamedFormatWriter extends StreamedFormatWriterBase {

  protected final JsonFormatWriterUtil jsonUtil;
  /** True from the start of a single-entity link until its entity starts. */
  private boolean linkEmpty;

  protected JsonStreamedFormatWriter(String jsonp, IURIInfo uriInfo, Writer w) {
    jsonUtil = new JsonFormatWriterUtil(jsonp, uriInfo, w);
  }

  @Override
  protected void startOEntityImpl(OEntity oe, boolean markIfInline) {
    // Starting any entity marks the current single link as filled.
    linkEmpty = false;
    JsonFormatWriterUtil.run(() -> jsonUtil.startOEntity(oe));
  }

  @Override
  protected void endOEntityImpl(OEntity oe) {
    // Closes the object that startOEntity left open, after any links.
    JsonFormatWriterUtil.run(() -> jsonUtil.json.endObject());
  }

  @Override
  protected void startLinkImpl(OLink link, OEntity parent) {
    // Only single links start empty; a collection link writes its own brackets.
    linkEmpty = !link.isCollection();
    JsonFormatWriterUtil.run(() -> {
      jsonUtil.json.name(link.getTitle());
      if (link.isCollection())
        jsonUtil.json.beginObject().name("results").beginArray();
    });
  }

  @Override
  protected void endLinkImpl(OLink link) {
    JsonFormatWriterUtil.run(() -> {
      // A single link whose entity was written already has its value; only an empty one needs
      // null, so that its name is not left without a value.
      if (link.isCollection())
        jsonUtil.json.endArray().endObject();
      else if (linkEmpty)
        jsonUtil.json.nullValue();
    });
    // Reset so the next link starts from a known state.
    linkEmpty = false;
  }

  @Override
  protected void writeDeferredLinkImpl(OLink link, OEntity parent) {
    JsonFormatWriterUtil.run(() -> jsonUtil.writeDeferredLink(link, parent));
  }
}
