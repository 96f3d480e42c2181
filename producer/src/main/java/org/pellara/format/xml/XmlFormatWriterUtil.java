/*
 * Writes OData V2 Atom feeds and entries piece by piece through one XMLWriter2 and the request's
 * URI info. Callers drive it in document order, opening with startFeed or startEntry and matching
 * each start with its end. Ids are absolute, built from the base URI plus a relative path from
 * URLUtil.entityPath, while hrefs stay relative and resolve against the xml:base that
 * writeRootNamespaces puts on the document element. The static writeProperties,
 * writePropertyContent and writeElement are reused by the other XML writers.
 */
package org.pellara.format.xml;

import java.util.List;

import org.pellara.core.OEntity;
import org.pellara.core.OLink;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmSimpleType;
import org.pellara.edm.EdmType;
import org.pellara.internal.InternalUtil;
import org.pellara.internal.URLUtil;
import org.pellara.stax2.XMLWriter2;
import org.pellara.util.IURIInfo;

/**
 * Writes the parts of OData V2 Atom documents: feeds, entries, their properties and links.
 * An entry is startEntry, startOEntity (everything up to the end of its content), the links,
 * endOEntity and endEntry. Hrefs are relative to the service root given as xml:base. The selfLink
 * and deferLinks arguments are not used.
 */
public class XmlFormatWriterUtil {

  public static final String NS_ATOM = "http://www.w3.org/2005/Atom";
  public static final String NS_DATASERVICES = "http://schemas.microsoft.com/ado/2007/08/dataservices";
  public static final String NS_METADATA = NS_DATASERVICES + "/metadata";
  /** The rel of a link to related entities, less the navigation property name. */
  public static final String RELATED = NS_DATASERVICES + "/related/";
  private static final String NS_SCHEME = NS_DATASERVICES + "/scheme";
  private static final String NS_TOMBSTONE = "http://purl.org/atompub/tombstones/1.0";

  private final XMLWriter2 writer;
  private final IURIInfo uriInfo;

  public XmlFormatWriterUtil(XMLWriter2 writer, IURIInfo uriInfo) {
    this.writer = writer;
    this.uriInfo = uriInfo;
  }

  public void startDocument() {
    writer.startDocument();
  }

  public void endDocument() {
    writer.endDocument();
  }

  /**
   * Opens a feed of the entity set with its title, id, updated and self link.
   *
   * @param count the $inlinecount, or null
   */
  public void startFeed(Integer count, String entitySetName, String updated) {
    writer.startElement("feed");
    writeRootNamespaces();
    // For a top-level feed the title and the self href are both the set name, so its id is the
    // base URI plus that name.
    writeFeedHead(entitySetName, entitySetName, updated);
    // m:count follows the feed head, so it comes before every entry.
    if (count != null)
      writeElement(writer, "m:count", count.toString());
  }

  /**
   * Writes the next link if there is a skip token (see URLUtil.nextLink), and closes the feed.
   *
   * @param numEntities the number of entries written
   */
  public void endFeed(String skipToken, int numEntities) {
    // Only this variant needs numEntities, which is passed with the full request URI to
    // URLUtil.nextLink.
    if (skipToken != null)
      writeLink("next", URLUtil.nextLink(uriInfo.getRequestUri().toString(), skipToken, numEntities));
    writer.endElement();
  }

  /**
   * Writes the next link if there is a skip token and the delta link if there is a delta token,
   * and closes the feed.
   */
  public void endFeedDT(String deltaToken, String skipToken) {
    // next comes before delta, and each is written only with a non-null token; with both tokens
    // null the feed is just closed.
    writeFeedLink("next", "$skiptoken", skipToken);
    writeFeedLink("delta", "!deltatoken", deltaToken);
    writer.endElement();
  }

  private void writeFeedLink(String rel, String param, String token) {
    if (token != null)
      writeLink(rel, URLUtil.withQueryParam(uriInfo.getRequestUri().toString(), param, token));
  }

  private void writeLink(String rel, String href) {
    writer.startElement("link");
    writer.writeAttribute("rel", rel);
    writer.writeAttribute("href", href);
    writer.endElement();
  }

  /** Writes an RFC 6721 deleted-entry for the entity. */
  public void writeTombstone(OEntity oe, String updated) {
    writer.startElement("at:deleted-entry");
    writer.writeNamespace("at", NS_TOMBSTONE);
    // ref is the base URI plus the entity path, the same value startOEntity writes as the entry's
    // id.
    writer.writeAttribute("ref", baseUri() + URLUtil.entityPath(oe));
    writer.writeAttribute("when", updated);
    writer.endElement();
  }

  /**
   * Opens an entry.
   *
   * @param isDocumentElement true to declare the namespaces and xml:base on it
   * @param eTag written as m:etag if not null
   */
  public void startEntry(boolean isDocumentElement, boolean selfLink, String eTag) {
    writer.startElement("entry");
    // Only a document-level entry carries xml:base and the namespaces; an entry inside a feed or
    // m:inline inherits them from its ancestor.
    if (isDocumentElement)
      writeRootNamespaces();
    if (eTag != null)
      writer.writeAttribute("m:etag", eTag);
  }

  public void endEntry() {
    writer.endElement();
  }

  /**
   * Writes the entry's id, title, updated, author, edit link, category and its properties as
   * content.
   */
  public void startOEntity(OEntity oe, String updated, boolean selfLink, boolean deferLinks) {
    String path = URLUtil.entityPath(oe);
    writeElement(writer, "id", baseUri() + path);
    // title and the author's name are written empty, because writeElement writes no text for null.
    // The edit link href below stays relative, while id is absolute.
    writer.startElement("title");
    writer.writeAttribute("type", "text");
    writer.endElement();
    writeElement(writer, "updated", updated);
    writer.startElement("author");
    writeElement(writer, "name", null);
    writer.endElement();
    writer.startElement("link");
    writer.writeAttribute("rel", "edit");
    writer.writeAttribute("title", oe.getEntityType().getName());
    writer.writeAttribute("href", path);
    writer.endElement();
    writer.startElement("category");
    writer.writeAttribute("term", oe.getEntityType().getFullyQualifiedTypeName());
    writer.writeAttribute("scheme", NS_SCHEME);
    writer.endElement();
    // content and m:properties are both closed here, so links written after this call land after
    // content, inside the still-open entry.
    writer.startElement("content");
    writer.writeAttribute("type", "application/xml");
    writer.startElement("m:properties");
    writeProperties(writer, oe.getProperties());
    writer.endElement();
    writer.endElement();
  }

  /** Ends the entity; the entry itself is closed by endEntry. */
  public void endOEntity(OEntity oe) {
  }

  /** Writes a link to the related entities of parent, without content. */
  public void writeDeferredLink(OLink link, OEntity parent) {
    startLink(link, parent, true);
    endLink(link);
  }

  /**
   * Opens a link of parent; an inline link also opens m:inline, for the inline entry or feed.
   */
  public void startLink(OLink link, OEntity parent, boolean selfLink) {
    writer.startElement("link");
    writer.writeAttribute("rel", link.getRelation());
    writer.writeAttribute("type", "application/atom+xml;type=" + (link.isCollection() ? "feed" : "entry"));
    writer.writeAttribute("title", link.getTitle());
    // The href is the parent's entity path, a slash and the link title: path P and title Category
    // give P/Category.
    writer.writeAttribute("href", URLUtil.entityPath(parent) + "/" + link.getTitle());
    // m:inline is left open so that the inline entry or feed becomes its child; endLink closes it
    // before closing the link.
    if (link.isInline())
      writer.startElement("m:inline");
  }

  public void endLink(OLink link) {
    // Checking isInline again closes exactly the elements that startLink opened.
    if (link.isInline())
      writer.endElement();
    writer.endElement();
  }

  /** Opens the inline feed of a collection link of parent. */
  public void startInlineFeed(OLink link, String updated, OEntity parent, boolean selfLink) {
    writer.startElement("feed");
    // An inline feed takes the link title as its title and the parent path plus that title as its
    // id and self href. It declares no namespaces and relies on the enclosing document element for
    // them.
    writeFeedHead(link.getTitle(), URLUtil.entityPath(parent) + "/" + link.getTitle(), updated);
  }

  public void endInlineFeed() {
    writer.endElement();
  }

  /**
   * Writes each property as {@code <d:Name m:type="Edm.X">text</d:Name>}: no m:type for strings,
   * m:null="true" for null, nested properties for a complex value (a List of OProperty).
   */
  static void writeProperties(XMLWriter2 writer, List<OProperty<?>> properties) {
    for (OProperty<?> p : properties) {
      writer.startElement("d:" + p.getName());
      writePropertyContent(writer, p.getType(), p.getValue());
      writer.endElement();
    }
  }

  /**
   * Writes the attributes and content of a property element that is open.
   */
  @SuppressWarnings("unchecked")
  static void writePropertyContent(XMLWriter2 writer, EdmType type, Object value) {
    // Strings carry no m:type; an Int32 value 5, for example, gets m:type="Edm.Int32" and the text
    // 5.
    if (type != EdmSimpleType.STRING)
      writer.writeAttribute("m:type", type.getFullyQualifiedTypeName());
    // A null value gets m:null and no content, whatever its type. A non-simple value is cast to a
    // list of properties and written recursively as nested d: elements.
    if (value == null)
      writer.writeAttribute("m:null", "true");
    else if (type.isSimple())
      writer.writeText(InternalUtil.formatLiteral(type, value));
    else
      writeProperties(writer, (List<OProperty<?>>) value);
  }

  private void writeRootNamespaces() {
    // Declaring d and m on the document element puts them in scope for every property and metadata
    // element below it.
    writer.writeAttribute("xml:base", baseUri());
    writer.writeNamespace(null, NS_ATOM);
    writer.writeNamespace("d", NS_DATASERVICES);
    writer.writeNamespace("m", NS_METADATA);
  }

  private void writeFeedHead(String title, String href, String updated) {
    writer.startElement("title");
    writer.writeAttribute("type", "text");
    writer.writeText(title);
    writer.endElement();
    writeElement(writer, "id", baseUri() + href);
    writeElement(writer, "updated", updated);
    writer.startElement("link");
    writer.writeAttribute("rel", "self");
    writer.writeAttribute("title", title);
    writer.writeAttribute("href", href);
    writer.endElement();
  }

  /** Writes an element holding the text (none if null). */
  static void writeElement(XMLWriter2 writer, String name, String text) {
    writer.startElement(name);
    if (text != null)
      writer.writeText(text);
    writer.endElement();
  }

  private String baseUri() {
    return uriInfo.getBaseUri().toString();
  }
}
