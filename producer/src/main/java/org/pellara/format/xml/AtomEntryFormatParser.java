/*
 * Parses an Atom XML entry with StAX into an Entry. parse checks the root element, and readEntry
 * walks the entry's children. It sends atom:link to readLink, and sends m:properties, whether
 * inside atom:content or directly in the entry, to readProperties. readLink builds a bind or
 * inline link, and reads inline entries or feeds by calling readEntry again against the
 * navigation's target entity set.
 */
package org.pellara.format.xml;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.pellara.core.CoreException;
import org.pellara.core.OEntities;
import org.pellara.core.OEntity;
import org.pellara.core.OEntityKey;
import org.pellara.core.OLink;
import org.pellara.core.OLinks;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmDataServices;
import org.pellara.edm.EdmEntitySet;
import org.pellara.edm.EdmEntityType;
import org.pellara.edm.EdmMultiplicity;
import org.pellara.edm.EdmNavigationProperty;
import org.pellara.format.Entry;
import org.pellara.format.FormatParser;
import org.pellara.internal.FeedCustomizationMapping;

/**
 * Reads an Atom entry of the entity set: its m:etag, its properties typed by the entity type,
 * and its links to related entities. A link with m:inline content becomes an inline link; any
 * other becomes a bind link to its href. The entity gets the given key; inline entities get none.
 */
public class AtomEntryFormatParser extends XmlFormatParser implements FormatParser<Entry> {

  /**
   * Fixed at construction; the metadata also resolves the target sets for inline entries.
   */
  private final EdmDataServices metadata;
  private final String entitySetName;
  private final OEntityKey entityKey;

  /**
   * @param entityKey the key of the entity being updated, or null
   * @param fcMapping not used
   */
  public AtomEntryFormatParser(EdmDataServices metadata, String entitySetName,
      OEntityKey entityKey, FeedCustomizationMapping fcMapping) {
    this.metadata = metadata;
    this.entitySetName = entitySetName;
    this.entityKey = entityKey;
  }

  @Override
  public Entry parse(Reader reader) {
    try {
      XMLStreamReader r = open(reader);
      // The root must be atom:entry in the Atom namespace.
      if (!isAtom(r, "entry"))
        throw new IllegalArgumentException("Not an Atom entry: " + r.getName());
      return new Entry(readEntry(r, metadata.getEdmEntitySet(entitySetName), entityKey));
    } catch (XMLStreamException e) {
      // StAX errors surface as IllegalArgumentException.
      throw new IllegalArgumentException(e);
    }
  }

  private static boolean isAtom(XMLStreamReader r, String name) {
    return XmlFormatWriterUtil.NS_ATOM.equals(r.getNamespaceURI()) && r.getLocalName().equals(name);
  }

  private OEntity readEntry(XMLStreamReader r, EdmEntitySet set, OEntityKey key) throws XMLStreamException {
    // m:etag comes from the entry element's attribute; if it is absent, eTag is null.
    String eTag = r.getAttributeValue(XmlFormatWriterUtil.NS_METADATA, "etag");
    List<OProperty<?>> props = new ArrayList<OProperty<?>>();
    List<OLink> links = new ArrayList<OLink>();
    // nextTag returns each child start element until it reaches the entry's end tag.
    while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
      // atom:content may hold m:properties; m:properties directly in the entry are read too, and
      // other children such as atom:title are skipped.
      if (isAtom(r, "link"))
        readLink(r, set.getType(), links);
      else if (isAtom(r, "content"))
        while (r.nextTag() == XMLStreamConstants.START_ELEMENT)
          readProperties(r, set.getType(), props);
      else
        readProperties(r, set.getType(), props);
    }
    return OEntities.create(eTag, set, key, props, links);
  }

  /** Reads m:properties into props, or skips any other element. */
  private static void readProperties(XMLStreamReader r, EdmEntityType type, List<OProperty<?>> props)
      throws XMLStreamException {
    // Anything that is not m:properties, such as an atom:id, is skipped whole.
    if (!XmlFormatWriterUtil.NS_METADATA.equals(r.getNamespaceURI()) || !r.getLocalName().equals("properties")) {
      skip(r);
      return;
    }
    while (r.nextTag() == XMLStreamConstants.START_ELEMENT)
      props.add(readProperty(r, type));
  }

  private void readLink(XMLStreamReader r, EdmEntityType type, List<OLink> links) throws XMLStreamException {
    // rel is read without a namespace; links whose rel lacks the RELATED prefix are skipped.
    String rel = r.getAttributeValue(null, "rel");
    if (rel == null || !rel.startsWith(XmlFormatWriterUtil.RELATED)) {
      skip(r);
      return;
    }
    // The navigation name is the rest of rel after RELATED.
    String title = rel.substring(XmlFormatWriterUtil.RELATED.length());
    String href = r.getAttributeValue(null, "href");
    String linkType = r.getAttributeValue(null, "type");
    EdmNavigationProperty nav = type.findDeclaredNavigationProperty(title);
    if (nav == null)
      throw new CoreException(CoreException.UNKNOWN_MEMBER, "No navigation property " + title + " in " + type);
    // The type attribute wins over the metadata: a type containing type=feed means a collection,
    // and any other type a single entity; with no type, the to-role multiplicity decides.
    boolean collection = linkType != null ? linkType.contains("type=feed")
        : nav.getToRole().getMultiplicity() == EdmMultiplicity.MANY;
    EdmEntitySet target = metadata.findEdmEntitySet(nav.getToRole().getType());

    boolean inline = false;
    List<OEntity> entities = null;
    // Children other than m:inline are skipped.
    while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
      if (!XmlFormatWriterUtil.NS_METADATA.equals(r.getNamespaceURI()) || !r.getLocalName().equals("inline")) {
        skip(r);
        continue;
      }
      inline = true;
      while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
        // The list is made on the first child of m:inline, so an empty m:inline leaves entities
        // null, which the single-entity branch below turns into a null entity.
        if (entities == null)
          entities = new ArrayList<OEntity>();
        if (isAtom(r, "entry"))
          entities.add(readEntry(r, target, null));
        else if (isAtom(r, "feed"))
          while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
            // Inside a feed only entries are read; its other children are skipped.
            if (isAtom(r, "entry"))
              entities.add(readEntry(r, target, null));
            else
              skip(r);
          }
        else
          skip(r);
      }
    }
    // Without m:inline the result is a bind link to href. With m:inline the href is kept on the
    // inline link, and a single link takes only the first entity, so two inline entries under a
    // single navigation keep just the first.
    if (!inline)
      links.add(collection ? OLinks.relatedEntities(rel, title, href) : OLinks.relatedEntity(rel, title, href));
    else if (collection)
      links.add(OLinks.relatedEntitiesInline(rel, title, href, entities));
    else
      links.add(OLinks.relatedEntityInline(rel, title, href, entities == null || entities.isEmpty() ? null : entities.get(0)));
  }
}
