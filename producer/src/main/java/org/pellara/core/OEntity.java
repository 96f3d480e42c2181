/*
 * Holds one entity's data, fixed at construction, for producers and writers to read. A null type
 * is filled in from the entity set. The property and link lists are stored exactly as passed in.
 */
package org.pellara.core;

import java.util.List;

import org.pellara.edm.EdmEntitySet;
import org.pellara.edm.EdmEntityType;

/**
 * An entity with its set, type, key, properties, links and ETag; made by {@link OEntities}.
 */
public class OEntity {

  private final String eTag;
  private final EdmEntitySet entitySet;
  private final EdmEntityType entityType;
  private final OEntityKey entityKey;
  private final List<OProperty<?>> properties;
  private final List<OLink> links;

  OEntity(String eTag, EdmEntitySet entitySet, EdmEntityType entityType, OEntityKey entityKey,
      List<OProperty<?>> properties, List<OLink> links) {
    this.eTag = eTag;
    this.entitySet = entitySet;
    // A null entityType means the set's own type, so entitySet must be non-null in that case or
    // this throws NullPointerException.
    this.entityType = entityType != null ? entityType : entitySet.getType();
    this.entityKey = entityKey;
    // Not copied, so later changes the caller makes to either list show through getProperties and
    // getLinks.
    this.properties = properties;
    this.links = links;
  }

  /** @return the ETag (e.g. W/"5"), or null */
  public String getETag() {
    return eTag;
  }

  public EdmEntitySet getEntitySet() {
    return entitySet;
  }

  public String getEntitySetName() {
    // Needs a non-null entity set, which the constructor does not check when a type is given.
    return entitySet.getName();
  }

  public EdmEntityType getEntityType() {
    return entityType;
  }

  /** @return the key, or null if the entity has none yet */
  public OEntityKey getEntityKey() {
    return entityKey;
  }

  public List<OProperty<?>> getProperties() {
    return properties;
  }

  /** @return the property of that name, or null */
  public OProperty<?> getProperty(String name) {
    // Linear scan by exact, case-sensitive name; if two properties share a name, the first wins.
    for (OProperty<?> p : properties)
      if (p.getName().equals(name))
        return p;
    return null;
  }

  public List<OLink> getLinks() {
    return links;
  }
}
