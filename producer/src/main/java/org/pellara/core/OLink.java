package org.pellara.core;

import java.util.List;

/**
 * A link from an entity to related entities; made by {@link OLinks}.
 */
public interface OLink {

  /** @return the navigation property name */
  String getTitle();

  /** @return the rel, ".../dataservices/related/" + title */
  String getRelation();

  /** @return the href as given; writers build their own from the parent entity */
  String getHref();

  /** @return true if the related entities are carried inline */
  boolean isInline();

  /** @return true if the link leads to a collection */
  boolean isCollection();

  /** @return the inline related entity, or null */
  OEntity getRelatedEntity();

  /** @return the inline related entities, or null */
  List<OEntity> getRelatedEntities();
}
