/*
 * Streams a service operation result item by item: start opens the document and remembers the item
 * type name, writeCT or writeObject each add one d:element, and end finishes the document.
 * writeSingleCT is a one-shot path for a single complex value that writes a whole document by
 * itself, without start or end.
 */
package org.pellara.format.xml;

import java.io.Writer;
import java.util.List;

import org.pellara.core.OProperty;
import org.pellara.edm.EdmType;
import org.pellara.format.StreamedCollectionFormatWriter;
import org.pellara.internal.InternalUtil;
import org.pellara.stax2.XMLFactoryProvider2;
import org.pellara.stax2.XMLWriter2;
import org.pellara.util.IURIInfo;

/**
 * Writes the result of a service operation as XML: {@code <d:Fn xmlns:d xmlns:m>} holding one
 * {@code <d:element>} per item.
 */
public class XmlStreamedCollectionFormatWriter implements StreamedCollectionFormatWriter {

  private final XMLWriter2 writer;
  /**
   * Set by start and read by writeCT and writeObject, so start must come first.
   */
  private String typeName;

  public XmlStreamedCollectionFormatWriter(IURIInfo uriInfo, Writer w) {
    writer = XMLFactoryProvider2.getInstance().newXMLWriterFactory2().createXMLWriter(w);
  }

  @Override
  public void start(String name, String typeName) {
    this.typeName = typeName;
    writer.startDocument();
    startRoot(writer, name);
  }

  @Override
  public void writeCT(List<OProperty<?>> properties) {
    writer.startElement("d:element");
    writer.writeAttribute("m:type", typeName);
    XmlFormatWriterUtil.writeProperties(writer, properties);
    writer.endElement();
  }

  @Override
  public void writeObject(Object value) {
    writer.startElement("d:element");
    if (value == null)
      writer.writeAttribute("m:null", "true");
    else
      writer.writeText(InternalUtil.formatLiteral(EdmType.getSimple(typeName), value));
    writer.endElement();
  }

  @Override
  public void end() {
    writer.endDocument();
  }

  @Override
  public void writeSingleCT(String name, String typeName, List<OProperty<?>> properties) {
    writer.startDocument();
    startRoot(writer, name);
    // m:type goes on the root itself here because there is no d:element wrapper.
    writer.writeAttribute("m:type", typeName);
    XmlFormatWriterUtil.writeProperties(writer, properties);
    writer.endDocument();
  }

  /**
   * Opens the document element d:name, declaring the d and m namespaces.
   */
  static void startRoot(XMLWriter2 writer, String name) {
    writer.startElement("d:" + name);
    writer.writeNamespace("d", XmlFormatWriterUtil.NS_DATASERVICES);
    writer.writeNamespace("m", XmlFormatWriterUtil.NS_METADATA);
  }
}
