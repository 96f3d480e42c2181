/*
 * Creates the four kinds of link as private classes. A shared base holds relation, title, href and
 * the inline flag. Subclasses add either one related entity or a list, and fix the collection
 * flag. Deferred links are built with inline false and no related data. Inline variants pass true
 * and whatever related data was given, which may be null. Callers tell the kinds apart by the
 * returned interface or by isInline and isCollection.
 */
package org.pellara.core;

import java.util.List;

/**
 * Factory for {@link OLink} values.
 */
public class OLinks {

  private OLinks() {
  }

  /** A deferred (or bind) link to a collection. */
  public static ORelatedEntitiesLink relatedEntities(String relation, String title, String href) {
    // No related entities are kept for a deferred link, so its getRelatedEntities returns null.
    return new EntitiesLink(relation, title, href, false, null);
  }

  /** A link to a collection carried inline (relatedEntities may be null). */
  public static ORelatedEntitiesLinkInline relatedEntitiesInline(String relation, String title,
      String href, List<OEntity> relatedEntities) {
    return new EntitiesLinkInline(relation, title, href, relatedEntities);
  }

  /** A deferred (or bind) link to a single entity. */
  public static ORelatedEntityLink relatedEntity(String relation, String title, String href) {
    return new EntityLink(relation, title, href, false, null);
  }

  /** A link to a single entity carried inline (relatedEntity may be null). */
  public static ORelatedEntityLinkInline relatedEntityInline(String relation, String title,
      String href, OEntity relatedEntity) {
    return new EntityLinkInline(relation, title, href, relatedEntity);
  }

  /**
   * The base returns null from both related-data getters, and each subclass overrides only the one
   * matching its cardinality. So a single-entity link always gives null from getRelatedEntities,
   * and a collection link always gives null from getRelatedEntity.
   */
  private abstract static class Link implements OLink {
    private final String relation, title, href;
    private final boolean inline;

    Link(String relation, String title, String href, boolean inline) {
      this.relation = relation;
      this.title = title;
      this.href = href;
      this.inline = inline;
    }

    public String getTitle() {
      return title;
    }

    public String getRelation() {
      return relation;
    }

    public String getHref() {
      return href;
    }

    public boolean isInline() {
      return inline;
    }

    public OEntity getRelatedEntity() {
      return null;
    }

    public List<OEntity> getRelatedEntities() {
      return null;
    }
  }

  private static class EntityLink extends Link implements ORelatedEntityLink {
    private final OEntity entity;

    EntityLink(String relation, String title, String href, boolean inline, OEntity entity) {
      super(relation, title, href, inline);
      this.entity = entity;
    }

    public boolean isCollection() {
      return false;
    }

    @Override
    public OEntity getRelatedEntity() {
      return entity;
    }
  }

  private static class EntitiesLink extends Link implements ORelatedEntitiesLink {
    private final List<OEntity> entities;

    EntitiesLink(String relation, String title, String href, boolean inline, List<OEntity> entities) {
      super(relation, title, href, inline);
      // The list is kept as passed, not copied.
      this.entities = entities;
    }

    public boolean isCollection() {
      return true;
    }

    @Override
    public List<OEntity> getRelatedEntities() {
      return entities;
    }
  }

  /**
   * As a subclass of EntityLink it is also an ORelatedEntityLink; only the fixed true for inline
   * sets it apart.
   */
  private static class EntityLinkInline extends EntityLink implements ORelatedEntityLinkInline {
    EntityLinkInline(String relation, String title, String href, OEntity entity) {
      super(relation, title, href, true, entity);
    }
  }

  /**
   * The same holds for collections: an inline collection link is also an ORelatedEntitiesLink,
   * with isCollection true.
   */
  private static class EntitiesLinkInline extends EntitiesLink implements ORelatedEntitiesLinkInline {
    EntitiesLinkInline(String relation, String title, String href, List<OEntity> entities) {
      super(relation, title, href, true, entities);
    }
  }
}
