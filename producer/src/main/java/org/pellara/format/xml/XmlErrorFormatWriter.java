/*
 * Serializes an ODataException as the XML error body: the metadata namespace is the default for
 * error, code holds the numeric code in decimal, and message carries the exception's language in
 * xml:lang and its message as text.
 */
package org.pellara.format.xml;

import java.io.Writer;

import org.pellara.format.FormatWriter;
import org.pellara.producer.exceptions.ODataException;
import org.pellara.stax2.XMLFactoryProvider2;
import org.pellara.stax2.XMLWriter2;
import org.pellara.util.IURIInfo;

/**
 * Writes an error: {@code <error xmlns="…/metadata"><code/><message xml:lang/></error>}.
 */
public class XmlErrorFormatWriter implements FormatWriter<ODataException> {

  @Override
  public String getContentType() {
    return "application/xml;charset=utf-8";
  }

  @Override
  public void write(IURIInfo uriInfo, Writer w, ODataException target) {
    XMLWriter2 writer = XMLFactoryProvider2.getInstance().newXMLWriterFactory2().createXMLWriter(w);
    writer.startDocument();
    writer.startElement("error");
    writer.writeNamespace(null, XmlFormatWriterUtil.NS_METADATA);
    XmlFormatWriterUtil.writeElement(writer, "code", Integer.toString(target.getCode()));
    writer.startElement("message");
    // xml:lang is written before writeText because an element's attributes must come before its
    // content.
    writer.writeAttribute("xml:lang", target.getLang());
    writer.writeText(target.getMessage());
    writer.endElement();
    writer.endDocument();
  }
}
