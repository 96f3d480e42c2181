/*
 * Writes an entities response as one complete Atom feed document in a single call. A feed element
 * wraps one entry per entity, and the inherited writeOEntity recursion fills each entry.
 */
package org.pellara.format.xml;

import java.io.Writer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.pellara.core.OEntity;
import org.pellara.format.FormatWriter;
import org.pellara.internal.InternalUtil;
import org.pellara.producer.EntitiesResponse;
import org.pellara.stax2.XMLFactoryProvider2;
import org.pellara.stax2.XMLWriter2;
import org.pellara.util.IURIInfo;

public class AtomFeedFormatWriter extends XmlFormatWriter implements FormatWriter<EntitiesResponse> {

  @Override
  public String getContentType() {
    return "application/atom+xml;charset=utf-8";
  }

  @Override
  public void write(IURIInfo requestInfo, Writer w, EntitiesResponse response) {

    XMLWriter2 xmlWriter = XMLFactoryProvider2.getInstance().newXMLWriterFactory2().createXMLWriter(w);
    XmlFormatWriterUtil xmlUtil = new XmlFormatWriterUtil(xmlWriter, requestInfo);

    // One UTC timestamp per call is reused as the updated value for the feed and for every entry
    // and nested entry.
    DateTime dt = new DateTime().withZone(DateTimeZone.UTC);
    String updated = InternalUtil.toString(dt);

    xmlUtil.startDocument();
    xmlUtil.startFeed(
        response.getInlineCount(),
        response.getEntitySet().getName(),
        updated);

    for (OEntity oe : response.getEntities()) {
      xmlUtil.startEntry(false, true, oe.getETag());
      // With selfLink true, writeOEntity writes each non-inline link as a deferred link and
      // expands only inline links.
      writeOEntity(xmlUtil, oe, updated, true, false);
      xmlUtil.endEntry();
    }

    // The entity count passed here is the size of the response's entity list.
    xmlUtil.endFeed(response.getSkipToken(), response.getEntities().size());
    xmlUtil.endDocument();
  }

}
