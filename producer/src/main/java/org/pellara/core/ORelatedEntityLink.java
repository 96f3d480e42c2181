package org.pellara.core;

/**
 * A link to a single related entity.
 */
public interface ORelatedEntityLink extends OLink {
}
