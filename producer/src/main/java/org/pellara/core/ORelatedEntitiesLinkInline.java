package org.pellara.core;

/**
 * A link carrying its related entities inline.
 */
public interface ORelatedEntitiesLinkInline extends ORelatedEntitiesLink {
}
