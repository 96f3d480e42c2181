/*
 * Builds the Atom service document from the metadata in one pass: a workspace titled Default
 * holding one collection per entity set, whose set name serves as both the relative href and the
 * title. The atom prefix constant is shared with XmlFormatWriterUtil, so titles use the same
 * namespace as the other Atom writers.
 */
package org.pellara.format.xml;

import java.io.Writer;

import org.pellara.edm.EdmDataServices;
import org.pellara.edm.EdmEntitySet;
import org.pellara.format.FormatWriter;
import org.pellara.stax2.XMLFactoryProvider2;
import org.pellara.stax2.XMLWriter2;
import org.pellara.util.IURIInfo;

/**
 * Writes the service document: {@code <service xml:base><workspace><atom:title>Default</atom:title>}
 * and one {@code <collection href="Set"><atom:title>Set</atom:title></collection>} per entity set.
 * The same document serves application/xml.
 */
public class AtomServiceDocumentFormatWriter implements FormatWriter<EdmDataServices> {

  private static final String NS_APP = "http://www.w3.org/2007/app";

  @Override
  public String getContentType() {
    return "application/atomsvc+xml;charset=utf-8";
  }

  @Override
  public void write(IURIInfo uriInfo, Writer w, EdmDataServices target) {
    XMLWriter2 writer = XMLFactoryProvider2.getInstance().newXMLWriterFactory2().createXMLWriter(w);
    writer.startDocument();
    writer.startElement("service");
    // xml:base comes from the request's base URI and is written while service is still open, so a
    // collection href such as Products resolves to that base plus Products.
    writer.writeAttribute("xml:base", uriInfo.getBaseUri().toString());
    writer.writeNamespace(null, NS_APP);
    writer.writeNamespace("atom", XmlFormatWriterUtil.NS_ATOM);
    writer.startElement("workspace");
    XmlFormatWriterUtil.writeElement(writer, "atom:title", "Default");
    for (EdmEntitySet es : target.getEntitySets()) {
      writer.startElement("collection");
      writer.writeAttribute("href", es.getName());
      XmlFormatWriterUtil.writeElement(writer, "atom:title", es.getName());
      writer.endElement();
    }
    writer.endDocument();
  }
}
