/*
 * Builds OEntity values, which is the public way to get one because the OEntity constructor is
 * package-private. The five-argument form passes a null type to the six-argument form. The
 * six-argument form swaps null links for an empty list before constructing.
 */
package org.pellara.core;

import java.util.Collections;
import java.util.List;

import org.pellara.edm.EdmEntitySet;
import org.pellara.edm.EdmEntityType;

/**
 * Factory for {@link OEntity} values.
 */
public class OEntities {

  private OEntities() {
  }

  /**
   * An entity of the set's own type.
   *
   * @param eTag the ETag, or null
   * @param entityKey the key, or null
   * @param links the links, or null for none
   */
  public static OEntity create(String eTag, EdmEntitySet entitySet, OEntityKey entityKey,
      List<OProperty<?>> properties, List<OLink> links) {
    return create(eTag, entitySet, null, entityKey, properties, links);
  }

  /**
   * An entity of the given type (null: the set's type).
   */
  public static OEntity create(String eTag, EdmEntitySet entitySet, EdmEntityType entityType,
      OEntityKey entityKey, List<OProperty<?>> properties, List<OLink> links) {
    // Collections.emptyList is immutable, so the links of an entity built with null links cannot
    // be added to later.
    return new OEntity(eTag, entitySet, entityType, entityKey, properties,
        links != null ? links : Collections.<OLink>emptyList());
  }
}
