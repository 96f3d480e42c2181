/*
 * Builds an Entry from a verbose JSON body. readEntity sorts each member into the etag, a typed
 * property or a navigation link. readLink turns each navigation value into bind links or an inline
 * link, and calls readEntity again for inline entities against the target entity set.
 */
package org.pellara.format.json;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.pellara.core.CoreException;
import org.pellara.core.OEntities;
import org.pellara.core.OEntity;
import org.pellara.core.OEntityKey;
import org.pellara.core.OLink;
import org.pellara.core.OLinks;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmEntitySet;
import org.pellara.edm.EdmEntityType;
import org.pellara.edm.EdmMultiplicity;
import org.pellara.edm.EdmNavigationProperty;
import org.pellara.format.Entry;
import org.pellara.format.FormatParser;
import org.pellara.format.Settings;
import org.pellara.format.xml.XmlFormatWriterUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads a verbose JSON entry of the entity set, with or without the {@code "d"} wrapper: the etag
 * of its __metadata, its properties typed by the entity type, and its navigation properties. A
 * navigation value of {@code {"__metadata":{"uri":"…"}}} (alone or in an array) is a bind link to
 * that uri; an entity object, an array or {@code {"results":[…]}} of them, or null is an inline
 * link; {@code {"__deferred":…}} is skipped. The entity gets the settings' key; inline entities
 * get none.
 */
public class JsonEntryFormatParser extends JsonFormatParser implements FormatParser<Entry> {

  public JsonEntryFormatParser(Settings settings) {
    super(settings);
  }

  @Override
  public Entry parse(Reader reader) {
    return new Entry(readEntity(read(reader), settings.metadata.getEdmEntitySet(settings.entitySetName),
        settings.entityKey));
  }

  private OEntity readEntity(JsonObject o, EdmEntitySet set, OEntityKey key) {
    EdmEntityType type = set.getType();
    String eTag = null;
    List<OProperty<?>> props = new ArrayList<OProperty<?>>();
    List<OLink> links = new ArrayList<OLink>();
    // A member is a property only if the type declares one of that name; every other member except
    // __metadata goes to readLink.
    for (Map.Entry<String, JsonElement> m : o.entrySet()) {
      if (m.getKey().equals("__metadata")) {
        // __metadata must be an object or getAsJsonObject throws; a missing or JSON-null etag
        // leaves eTag null.
        JsonElement e = m.getValue().getAsJsonObject().get("etag");
        eTag = e == null || e.isJsonNull() ? null : e.getAsString();
      } else if (type.findProperty(m.getKey()) != null)
        props.add(readProperty(type, m.getKey(), m.getValue()));
      else
        readLink(type, m.getKey(), m.getValue(), links);
    }
    return OEntities.create(eTag, set, key, props, links);
  }

  private void readLink(EdmEntityType type, String name, JsonElement v, List<OLink> links) {
    EdmNavigationProperty nav = type.findDeclaredNavigationProperty(name);
    if (nav == null)
      throw new CoreException(CoreException.UNKNOWN_MEMBER, "No property or navigation property " + name + " in " + type);
    // A deferred value adds no link.
    if (v.isJsonObject() && v.getAsJsonObject().has("__deferred"))
      return;
    // Unwrapping lets {"results":[…]} go through the same loop as a bare array.
    if (v.isJsonObject() && v.getAsJsonObject().has("results"))
      v = v.getAsJsonObject().get("results");
    String rel = XmlFormatWriterUtil.RELATED + name;
    // The to-role multiplicity decides this, not the JSON shape: one object under a MANY
    // navigation still gives a collection link.
    boolean collection = nav.getToRole().getMultiplicity() == EdmMultiplicity.MANY;
    EdmEntitySet target = settings.metadata.findEdmEntitySet(nav.getToRole().getType());
    List<OEntity> entities = new ArrayList<OEntity>();
    int binds = 0;
    for (JsonElement e : v.isJsonArray() ? v.getAsJsonArray() : Collections.singletonList(v)) {
      String uri = bindUri(e);
      // Null elements are dropped; any other element that is not a bind must be an object, and it
      // becomes an inline entity with no key.
      if (uri != null) {
        links.add(collection ? OLinks.relatedEntities(rel, name, uri) : OLinks.relatedEntity(rel, name, uri));
        binds++;
      } else if (!e.isJsonNull())
        entities.add(readEntity(e.getAsJsonObject(), target, null));
    }
    // Examples: null gives binds 0 and no entities, so an inline link with a null entity or an
    // empty list; two binds give two bind links only; one bind plus one entity gives both kinds.
    if (binds == 0 || !entities.isEmpty())
      links.add(collection ? OLinks.relatedEntitiesInline(rel, name, null, entities)
          : OLinks.relatedEntityInline(rel, name, null, entities.isEmpty() ? null : entities.get(0)));
  }

  /** @return the uri of {@code {"__metadata":{"uri":"…"}}}, or null for anything else */
  private static String bindUri(JsonElement e) {
    // When __metadata sits beside other members, the object is an inline entity, not a bind.
    if (!e.isJsonObject() || e.getAsJsonObject().size() != 1 || !e.getAsJsonObject().has("__metadata"))
      return null;
    JsonElement uri = e.getAsJsonObject().getAsJsonObject("__metadata").get("uri");
    // Without a uri, {"__metadata":{}} falls through and is read as an inline entity with no
    // properties.
    return uri == null ? null : uri.getAsString();
  }
}
