package org.pellara.core;

/**
 * A link carrying its related entity inline.
 */
public interface ORelatedEntityLinkInline extends ORelatedEntityLink {
}
