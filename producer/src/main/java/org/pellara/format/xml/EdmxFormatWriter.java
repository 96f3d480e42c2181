/*
 * Serializes the whole EdmDataServices model as the $metadata EDMX document in one forward pass:
 * entity types, complex types and associations inside the schema, then the entity container. The
 * helpers start and empty take attribute name/value pairs, so each EDM element is one call and
 * attributes with null values are dropped. writeProperties serves entity and complex types alike,
 * and writeConstraintRole serves both constraint roles. Every start is matched by one endElement
 * in the caller.
 */
package org.pellara.format.xml;

import java.io.Writer;
import java.util.List;

import org.pellara.edm.EdmAssociation;
import org.pellara.edm.EdmAssociationEnd;
import org.pellara.edm.EdmAssociationSet;
import org.pellara.edm.EdmComplexType;
import org.pellara.edm.EdmDataServices;
import org.pellara.edm.EdmEntitySet;
import org.pellara.edm.EdmEntityType;
import org.pellara.edm.EdmFunctionImport;
import org.pellara.edm.EdmFunctionParameter;
import org.pellara.edm.EdmNavigationProperty;
import org.pellara.edm.EdmProperty;
import org.pellara.edm.EdmReferentialConstraint;
import org.pellara.format.FormatWriter;
import org.pellara.stax2.XMLFactoryProvider2;
import org.pellara.stax2.XMLWriter2;
import org.pellara.util.IURIInfo;

/**
 * Writes $metadata: an EDMX document (DataServiceVersion 2.0) holding one schema with the entity
 * types, complex types and associations, and the default entity container with the entity sets,
 * association sets and function imports.
 */
public class EdmxFormatWriter implements FormatWriter<EdmDataServices> {

  private static final String NS_EDMX = "http://schemas.microsoft.com/ado/2007/06/edmx";
  private static final String NS_EDM = "http://schemas.microsoft.com/ado/2008/09/edm";

  @Override
  public String getContentType() {
    return "application/xml;charset=utf-8";
  }

  @Override
  public void write(IURIInfo uriInfo, Writer w, EdmDataServices target) {
    XMLWriter2 writer = XMLFactoryProvider2.getInstance().newXMLWriterFactory2().createXMLWriter(w);
    writer.startDocument();
    writer.startElement("edmx:Edmx");
    writer.writeAttribute("Version", "1.0");
    writer.writeNamespace("edmx", NS_EDMX);
    writer.startElement("edmx:DataServices");
    // m is declared on DataServices before m:DataServiceVersion uses it, and it stays in scope for
    // m:IsDefaultEntityContainer and m:HttpMethod further down.
    writer.writeNamespace("m", XmlFormatWriterUtil.NS_METADATA);
    writer.writeAttribute("m:DataServiceVersion", "2.0");
    writer.startElement("Schema");
    // The EDM namespace becomes the default here, so every unprefixed element written below is in
    // it; the Namespace attribute takes the model's namespace.
    writer.writeNamespace(null, NS_EDM);
    writer.writeAttribute("Namespace", target.getNamespace());

    for (EdmEntityType et : target.getEntityTypes()) {
      start(writer, "EntityType", "Name", et.getName());
      writer.startElement("Key");
      for (String key : et.getKeys())
        empty(writer, "PropertyRef", "Name", key);
      writer.endElement();
      writeProperties(writer, et.getProperties());
      // Only declared navigation properties are written, each naming its association by fully
      // qualified name plus the roles of its from and to ends.
      for (EdmNavigationProperty np : et.getDeclaredNavigationProperties())
        empty(writer, "NavigationProperty", "Name", np.getName(),
            "Relationship", np.getRelationship().getFullyQualifiedName(),
            "FromRole", np.getFromRole().getRole(), "ToRole", np.getToRole().getRole());
      writer.endElement();
    }

    for (EdmComplexType ct : target.getComplexTypes()) {
      start(writer, "ComplexType", "Name", ct.getName());
      writeProperties(writer, ct.getProperties());
      writer.endElement();
    }

    for (EdmAssociation a : target.getAssociations()) {
      start(writer, "Association", "Name", a.getName());
      // A two-element array lets both ends share one End writer, with end1 first.
      for (EdmAssociationEnd end : new EdmAssociationEnd[] { a.getEnd1(), a.getEnd2() })
        empty(writer, "End", "Role", end.getRole(), "Type", end.getType().getFullyQualifiedTypeName(),
            "Multiplicity", end.getMultiplicity().getSymbolString());
      EdmReferentialConstraint rc = a.getRefConstraint();
      // ReferentialConstraint appears only when the association has one, and Principal is always
      // written before Dependent.
      if (rc != null) {
        writer.startElement("ReferentialConstraint");
        writeConstraintRole(writer, "Principal", rc.getPrincipalRole(), rc.getPrincipalReferences());
        writeConstraintRole(writer, "Dependent", rc.getDependentRole(), rc.getDependentReferences());
        writer.endElement();
      }
      writer.endElement();
    }

    start(writer, "EntityContainer", "Name", target.getContainerName(), "m:IsDefaultEntityContainer", "true");
    for (EdmEntitySet es : target.getEntitySets())
      empty(writer, "EntitySet", "Name", es.getName(), "EntityType", es.getType().getFullyQualifiedTypeName());
    for (EdmAssociationSet as : target.getAssociationSets()) {
      start(writer, "AssociationSet", "Name", as.getName(),
          "Association", as.getAssociation().getFullyQualifiedName());
      // The set's ends take their roles from the association's own ends, pairing End1's role with
      // the first entity set and End2's role with the second.
      empty(writer, "End", "Role", as.getAssociation().getEnd1().getRole(), "EntitySet", as.getEnd1EntitySet().getName());
      empty(writer, "End", "Role", as.getAssociation().getEnd2().getRole(), "EntitySet", as.getEnd2EntitySet().getName());
      writer.endElement();
    }
    for (EdmFunctionImport fi : target.getFunctionImports()) {
      // EntitySet is mapped to null when the import has none, and start then drops it; a null
      // ReturnType or HttpMethod is dropped the same way.
      start(writer, "FunctionImport", "Name", fi.getName(), "ReturnType", fi.getReturnType(),
          "EntitySet", fi.getEntitySet() == null ? null : fi.getEntitySet().getName(),
          "m:HttpMethod", fi.getHttpMethod());
      for (EdmFunctionParameter p : fi.getParameters())
        empty(writer, "Parameter", "Name", p.getName(), "Type", p.getType().getFullyQualifiedTypeName(),
            "Mode", p.getMode());
      writer.endElement();
    }
    writer.endDocument();
  }

  private static void writeProperties(XMLWriter2 writer, List<EdmProperty> properties) {
    // Nullable is always written, as true or false; the facets pass through str, so MaxLength 50
    // gives MaxLength="50", while an unset facet is null and is left out.
    for (EdmProperty p : properties)
      empty(writer, "Property", "Name", p.getName(), "Type", p.getType().getFullyQualifiedTypeName(),
          "Nullable", Boolean.toString(p.isNullable()), "MaxLength", str(p.getMaxLength()),
          "FixedLength", str(p.getFixedLength()), "Precision", str(p.getPrecision()),
          "Scale", str(p.getScale()), "ConcurrencyMode", p.getConcurrencyMode());
  }

  private static void writeConstraintRole(XMLWriter2 writer, String name, String role, List<String> refs) {
    start(writer, name, "Role", role);
    for (String ref : refs)
      empty(writer, "PropertyRef", "Name", ref);
    writer.endElement();
  }

  /** Opens an element with the attributes given as name/value pairs; null values are left out. */
  private static void start(XMLWriter2 writer, String name, String... attributes) {
    writer.startElement(name);
    // Attributes come as pairs, so i steps by two: for ("Name", "Id", "Type", null) only Name="Id"
    // is written. An odd count would make attributes[i + 1] throw ArrayIndexOutOfBoundsException.
    for (int i = 0; i < attributes.length; i += 2)
      if (attributes[i + 1] != null)
        writer.writeAttribute(attributes[i], attributes[i + 1]);
  }

  /** Writes an element with attributes as {@link #start} and no content. */
  private static void empty(XMLWriter2 writer, String name, String... attributes) {
    start(writer, name, attributes);
    writer.endElement();
  }

  /**
   * Keeps null as null, so start drops the attribute instead of writing the text null.
   */
  private static String str(Object o) {
    return o == null ? null : o.toString();
  }
}
