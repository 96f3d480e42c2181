/*
 * Adapts a JDK StAX XMLStreamWriter to XMLWriter2, turning checked failures into unchecked ones.
 * createXMLWriter pairs the StAX writer, which writes the markup, with the raw Writer, which
 * startDocument uses to write the XML declaration itself after flushing StAX, so both outputs stay
 * in order.
 */
package org.pellara.stax2;

import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Makes {@link XMLWriter2}s over the JDK's StAX.
 */
public class XMLWriterFactory2 {

  /**
   * newInstance resolves the StAX implementation once for each XMLWriterFactory2.
   */
  private final XMLOutputFactory factory = XMLOutputFactory.newInstance();

  XMLWriterFactory2() {
  }

  public XMLWriter2 createXMLWriter(Writer w) {
    try {
      return new StaxXMLWriter2(w, factory.createXMLStreamWriter(w));
    } catch (XMLStreamException e) {
      throw new RuntimeException(e);
    }
  }

  private static class StaxXMLWriter2 implements XMLWriter2 {
    private final Writer w;
    private final XMLStreamWriter xw;

    StaxXMLWriter2(Writer w, XMLStreamWriter xw) {
      this.w = w;
      this.xw = xw;
    }

    private interface Step {
      void run() throws Exception;
    }

    /**
     * Runtime exceptions pass through unchanged; checked ones, such as XMLStreamException or
     * IOException, are wrapped in RuntimeException, as XMLWriter2 promises unchecked failures.
     */
    private static void run(Step s) {
      try {
        s.run();
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void startDocument() {
      run(() -> {
        // Flushes pending StAX output first, so the declaration written straight to w follows it.
        xw.flush();
        w.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
      });
    }

    public void startElement(String name) {
      run(() -> xw.writeStartElement(name));
    }

    public void writeNamespace(String prefix, String namespaceUri) {
      run(() -> xw.writeAttribute(prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, namespaceUri));
    }

    public void writeAttribute(String name, String value) {
      run(() -> xw.writeAttribute(name, value));
    }

    public void writeText(String text) {
      run(() -> xw.writeCharacters(text));
    }

    public void endElement() {
      run(() -> xw.writeEndElement());
    }

    public void endDocument() {
      run(() -> {
        xw.writeEndDocument();
        xw.flush();
        w.flush();
      });
    }
  }
}
