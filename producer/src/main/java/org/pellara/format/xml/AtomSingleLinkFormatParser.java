/*
 * Parses a request body holding one link, checking only the local name of the document element and
 * wrapping its trimmed text as a SingleLink; StAX errors and a wrong root element both surface as
 * IllegalArgumentException.
 */
package org.pellara.format.xml;

import java.io.Reader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.pellara.format.FormatParser;
import org.pellara.format.SingleLink;
import org.pellara.format.SingleLinks;

/**
 * Reads a link from {@code <uri xmlns="…/dataservices">…</uri>}.
 */
public class AtomSingleLinkFormatParser extends XmlFormatParser implements FormatParser<SingleLink> {

  @Override
  public SingleLink parse(Reader reader) {
    try {
      XMLStreamReader r = open(reader);
      if (!r.getLocalName().equals("uri"))
        throw new IllegalArgumentException("Not a uri element: " + r.getLocalName());
      return SingleLinks.create(r.getElementText().trim());
    } catch (XMLStreamException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
