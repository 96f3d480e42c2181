/*
 * Streams a collection of links. start opens links with the data services namespace as the default
 * and m declared, adding m:count when a count is given; writeLink adds one uri per link; end adds
 * next when there is a next link and finishes the document.
 */
package org.pellara.format.xml;

import java.io.Writer;

import org.pellara.format.SingleLink;
import org.pellara.format.StreamedLinksFormatWriter;
import org.pellara.stax2.XMLFactoryProvider2;
import org.pellara.stax2.XMLWriter2;
import org.pellara.util.IURIInfo;

/**
 * Writes a collection of links as XML:
 * {@code <links xmlns="…/dataservices"><m:count/><uri/>…<next/></links>}.
 */
public class XmlStreamedLinksFormatWriter implements StreamedLinksFormatWriter {

  private final XMLWriter2 writer;

  public XmlStreamedLinksFormatWriter(IURIInfo uriInfo, Writer w) {
    writer = XMLFactoryProvider2.getInstance().newXMLWriterFactory2().createXMLWriter(w);
  }

  @Override
  public void start(Integer count) {
    writer.startDocument();
    writer.startElement("links");
    writer.writeNamespace(null, XmlFormatWriterUtil.NS_DATASERVICES);
    writer.writeNamespace("m", XmlFormatWriterUtil.NS_METADATA);
    if (count != null)
      XmlFormatWriterUtil.writeElement(writer, "m:count", count.toString());
  }

  @Override
  public void writeLink(SingleLink link) {
    XmlFormatWriterUtil.writeElement(writer, "uri", link.getUri());
  }

  @Override
  public void end(String nextLink) {
    // next can only follow the last uri, since it is written by end.
    if (nextLink != null)
      XmlFormatWriterUtil.writeElement(writer, "next", nextLink);
    writer.endDocument();
  }
}
