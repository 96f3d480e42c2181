/*
 * Writes an entity with its links as XML through an XmlFormatWriterUtil, nesting related entities
 * of inline links. writeOEntity and writeLinkInline call each other, so the output depth follows
 * the depth of inline links. The same updated, selfLink and deferLinks values are passed down to
 * every nested entity.
 */
package org.pellara.format.xml;

import java.util.List;

import org.pellara.core.OEntity;
import org.pellara.core.OLink;
import org.pellara.core.ORelatedEntitiesLinkInline;
import org.pellara.core.ORelatedEntityLinkInline;

/**
 * Common XML format writer superclass providing utilities
 * shared by {@link AtomFeedFormatWriter}.
 */
public class XmlFormatWriter {

  protected void writeOEntity(
      XmlFormatWriterUtil xmlUtil,
      OEntity oe,
      String updated,
      boolean selfLink,
      boolean deferLinks) {

    List<OLink> links = oe.getLinks();
    // Entity content is opened first; links follow, and endOEntity closes the entity after them.
    xmlUtil.startOEntity(oe, updated, selfLink, deferLinks);

    // write links at the end so we can nest inline entries or feeds
    if (links != null) {
      for (OLink link : links) {

        // With selfLink true, a non-inline link is written as a deferred link. With selfLink
        // false, every link gets a start and end link element, and only inline links get content.
        if (selfLink && !link.isInline()) {
          xmlUtil.writeDeferredLink(link, oe);
        } else {
          xmlUtil.startLink(link, oe, selfLink);

          // write inline entry(s)
          if (link.isInline()) {
            writeLinkInline(xmlUtil, link, updated, oe, selfLink, deferLinks);
          }

          xmlUtil.endLink(link);
        }
      }
    }
    xmlUtil.endOEntity(oe);
  }

  protected void writeLinkInline(
      XmlFormatWriterUtil xmlUtil,
      OLink link,
      String updated,
      OEntity parent,
      boolean selfLink,
      boolean deferLinks) {

    if (link instanceof ORelatedEntityLinkInline) {
      OEntity oe = ((ORelatedEntityLinkInline) link).getRelatedEntity();
      // A null related entity leaves an empty link element with no entry.
      if (oe != null) {
        xmlUtil.startEntry(false, selfLink, oe.getETag());
        writeOEntity(xmlUtil, oe, updated, selfLink, deferLinks);
        xmlUtil.endEntry();
      }
    } else if (link instanceof ORelatedEntitiesLinkInline) {
      List<OEntity> oes = ((ORelatedEntitiesLinkInline) link).getRelatedEntities();
      // A null or empty collection also leaves just the link element, with no inline feed.
      if (oes != null && !oes.isEmpty()) {
        xmlUtil.startInlineFeed(link, updated, parent, selfLink);
        for (OEntity oe : ((ORelatedEntitiesLinkInline) link).getRelatedEntities()) {
          xmlUtil.startEntry(false, selfLink, oe.getETag());
          writeOEntity(xmlUtil, oe, updated, selfLink, deferLinks);
          xmlUtil.endEntry();
        }
        xmlUtil.endInlineFeed();
      }
    } else {
      // Only the single-entity and entity-collection inline link types are handled here.
      throw new RuntimeException("Unknown OLink type " + link.getClass());
    }
  }
}
