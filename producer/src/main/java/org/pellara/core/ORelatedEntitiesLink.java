package org.pellara.core;

/**
 * A link to a collection of related entities.
 */
public interface ORelatedEntitiesLink extends OLink {
}
