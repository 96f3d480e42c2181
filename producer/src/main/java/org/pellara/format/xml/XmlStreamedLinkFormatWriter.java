/*
 * Writes a single link response in three calls: start opens the document, writeLink writes one uri
 * element with the data services namespace as its default, and end finishes the document. The XML
 * writer is created once in the constructor and used by all three.
 */
package org.pellara.format.xml;

import java.io.Writer;

import org.pellara.format.SingleLink;
import org.pellara.format.StreamedLinkFormatWriter;
import org.pellara.stax2.XMLFactoryProvider2;
import org.pellara.stax2.XMLWriter2;
import org.pellara.util.IURIInfo;

/**
 * Writes a single link as XML: {@code <uri xmlns="…/dataservices">…</uri>}.
 */
public class XmlStreamedLinkFormatWriter implements StreamedLinkFormatWriter {

  private final XMLWriter2 writer;

  public XmlStreamedLinkFormatWriter(IURIInfo uriInfo, Writer w) {
    writer = XMLFactoryProvider2.getInstance().newXMLWriterFactory2().createXMLWriter(w);
  }

  @Override
  public void start() {
    writer.startDocument();
  }

  @Override
  public void writeLink(SingleLink link) {
    writer.startElement("uri");
    writer.writeNamespace(null, XmlFormatWriterUtil.NS_DATASERVICES);
    writer.writeText(link.getUri());
    writer.endElement();
  }

  @Override
  public void end() {
    writer.endDocument();
  }
}
