/*
 * Holds the state and the entry and link hooks shared by the streamed Atom entity and feed
 * writers. The constructor wraps the given Writer in an XmlFormatWriterUtil and fixes one UTC
 * timestamp. Subclasses add the document and feed framing around these hooks. Each start hook
 * opens elements that its matching end hook closes in reverse order, so starts and ends must be
 * called in nested pairs.
 */
package org.pellara.format.xml;

import java.io.Writer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.pellara.core.OEntity;
import org.pellara.core.OLink;
import org.pellara.format.StreamedFormatWriterBase;
import org.pellara.internal.InternalUtil;
import org.pellara.stax2.XMLFactoryProvider2;
import org.pellara.util.IURIInfo;

/**
 * Common superclass for both AtomStreamedFeedFormatWriter and AtomStreamedEntityFormatWriter.
 */
public class AtomStreamedFormatWriter extends StreamedFormatWriterBase {

  protected final XmlFormatWriterUtil xmlUtil;
  /**
   * Set once at construction; subclasses reuse it for the feed, entries and tombstones.
   */
  protected String updated;

  protected AtomStreamedFormatWriter(IURIInfo requestInfo, Writer w) {
    DateTime dt = new DateTime().withZone(DateTimeZone.UTC);
    xmlUtil = new XmlFormatWriterUtil(
        XMLFactoryProvider2.getInstance().newXMLWriterFactory2().createXMLWriter(w), requestInfo);
    this.updated = InternalUtil.toString(dt);
  }

  @Override
  protected void startOEntityImpl(OEntity oe, boolean deferLinks) {
    // Passes false for the first startEntry flag; the entity subclass overrides this hook to pass
    // its own flag for the first entry.
    xmlUtil.startEntry(false, true, oe.getETag());

    xmlUtil.startOEntity(oe, updated, true, deferLinks);
  }

  @Override
  protected void endOEntityImpl(OEntity oe) {
    xmlUtil.endOEntity(oe);
    xmlUtil.endEntry();
  }

  @Override
  protected void startLinkImpl(OLink link, OEntity parent) {
    xmlUtil.startLink(link, parent, true);
    // A collection link opens an inline feed inside the link element, and endLinkImpl closes that
    // feed before the link.
    if (link.isCollection())
      xmlUtil.startInlineFeed(link, updated, parent, true);
  }

  @Override
  protected void endLinkImpl(OLink link) {
    if (link.isCollection())
      xmlUtil.endInlineFeed();
    xmlUtil.endLink(link);
  }

  @Override
  protected void writeDeferredLinkImpl(OLink ol, OEntity parent) {
    xmlUtil.writeDeferredLink(ol, parent);
  }
}
