/*
 * Parses a single property body against the entity type of the configured entity set. open places
 * the reader on the root, readProperty types the value by the property of that name, and stream
 * errors become IllegalArgumentException.
 */
package org.pellara.format.xml;

import java.io.Reader;

import javax.xml.stream.XMLStreamException;

import org.pellara.core.OProperty;
import org.pellara.edm.EdmDataServices;
import org.pellara.format.FormatParser;

/**
 * Reads a property of an entity of the set from {@code <d:Name>text</d:Name>}.
 */
public class XmlPropertyFormatParser extends XmlFormatParser implements FormatParser<OProperty<?>> {

  private final EdmDataServices metadata;
  private final String entitySetName;

  public XmlPropertyFormatParser(EdmDataServices metadata, String entitySetName) {
    this.metadata = metadata;
    this.entitySetName = entitySetName;
  }

  @Override
  public OProperty<?> parse(Reader reader) {
    try {
      return readProperty(open(reader), metadata.getEdmEntitySet(entitySetName).getType());
    } catch (XMLStreamException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
