package org.pellara.stax2;

/**
 * A streaming XML writer. Names may carry a prefix ("m:properties"); namespaces are declared
 * with {@link #writeNamespace}. Failures are unchecked.
 */
public interface XMLWriter2 {

  /** Writes {@code <?xml version="1.0" encoding="utf-8" standalone="yes"?>}. */
  void startDocument();

  void startElement(String name);

  /** Declares a namespace on the open element; prefix null or "" for the default one. */
  void writeNamespace(String prefix, String namespaceUri);

  void writeAttribute(String name, String value);

  /** Writes escaped text. */
  void writeText(String text);

  /** Closes the most recently opened element. */
  void endElement();

  /** Closes all open elements and flushes the output. */
  void endDocument();
}
