/*
 * Writes a property response as a document of its own. It reuses startRoot for the d:Name root
 * with the d and m namespaces, and writePropertyContent for m:type, m:null or the text, so a
 * single property is encoded the same way as properties inside an entry.
 */
package org.pellara.format.xml;

import java.io.Writer;

import org.pellara.core.OProperty;
import org.pellara.format.FormatWriter;
import org.pellara.producer.PropertyResponse;
import org.pellara.stax2.XMLFactoryProvider2;
import org.pellara.stax2.XMLWriter2;
import org.pellara.util.IURIInfo;

/**
 * Writes one property as an XML document: {@code <d:Name xmlns:d xmlns:m m:type>text</d:Name>}.
 */
public class XmlPropertyFormatWriter implements FormatWriter<PropertyResponse> {

  @Override
  public String getContentType() {
    return "application/xml;charset=utf-8";
  }

  @Override
  public void write(IURIInfo uriInfo, Writer w, PropertyResponse target) {
    OProperty<?> p = target.getProperty();
    XMLWriter2 writer = XMLFactoryProvider2.getInstance().newXMLWriterFactory2().createXMLWriter(w);
    writer.startDocument();
    XmlStreamedCollectionFormatWriter.startRoot(writer, p.getName());
    XmlFormatWriterUtil.writePropertyContent(writer, p.getType(), p.getValue());
    writer.endDocument();
  }
}
