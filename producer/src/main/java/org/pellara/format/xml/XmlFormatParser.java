/*
 * Shared base for the XML request parsers. It holds one static StAX factory configured once, open
 * to place a reader on the root, skip to pass over a subtree, and readProperty to turn a property
 * element into a typed OProperty through the entity type and InternalUtil.parseLiteral.
 */
package org.pellara.format.xml;

import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.pellara.core.CoreException;
import org.pellara.core.OProperties;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmEntityType;
import org.pellara.edm.EdmProperty;
import org.pellara.edm.EdmSimpleType;
import org.pellara.internal.InternalUtil;

/**
 * What the XML parsers share: a StAX reader without DTDs, and reading of property elements.
 */
abstract class XmlFormatParser {

  private static final XMLInputFactory FACTORY = XMLInputFactory.newInstance();

  static {
    // All parsers share this factory, so it is configured once before any reader exists. DTDs and
    // external entities are not processed, and coalescing merges adjacent text and CDATA into one
    // event.
    FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    FACTORY.setProperty(XMLInputFactory.IS_COALESCING, true);
  }

  /**
   * @return a reader placed on the document element
   */
  static XMLStreamReader open(Reader reader) throws XMLStreamException {
    XMLStreamReader r = FACTORY.createXMLStreamReader(reader);
    r.nextTag();
    return r;
  }

  /** Moves past the end of the element the reader is on. */
  static void skip(XMLStreamReader r) throws XMLStreamException {
    // depth starts at 1 for the element already entered. On <a><b/></a> with the reader on a,
    // start b makes 2, end b makes 1 and end a makes 0, leaving the reader on a's end tag.
    for (int depth = 1; depth > 0;) {
      int e = r.next();
      if (e == XMLStreamConstants.START_ELEMENT)
        depth++;
      else if (e == XMLStreamConstants.END_ELEMENT)
        depth--;
    }
  }

  /**
   * Reads the property element the reader is on (any namespace), typed by the entity type's
   * property of that name; m:null="true" gives null.
   *
   * @throws CoreException (1) if the type has no such property
   */
  static OProperty<?> readProperty(XMLStreamReader r, EdmEntityType type) throws XMLStreamException {
    String name = r.getLocalName();
    EdmProperty ep = type.findProperty(name);
    if (ep == null)
      throw new CoreException(CoreException.UNKNOWN_MEMBER, "No property " + name + " in " + type);
    // m:null is read before getElementText, which moves the reader to the end tag, where the
    // attributes are no longer available.
    boolean isNull = "true".equals(r.getAttributeValue(XmlFormatWriterUtil.NS_METADATA, "null"));
    String text = r.getElementText();
    if (!ep.getType().isSimple())
      throw new IllegalArgumentException("Not a primitive property: " + name);
    EdmSimpleType<?> st = (EdmSimpleType<?>) ep.getType();
    return OProperties.simple(name, st, isNull ? null : InternalUtil.parseLiteral(st, text));
  }
}
