/*
 * Describes an association between two entity types through its two ends and an optional
 * referential constraint. Navigation properties point at it as their relationship. Its full name
 * joins namespace and name.
 */
package org.pellara.edm;

/**
 * An association between two entity types.
 */
public class EdmAssociation {

  private final String namespace;
  private final String name;
  private final EdmAssociationEnd end1;
  private final EdmAssociationEnd end2;
  private final EdmReferentialConstraint refConstraint;

  /**
   * @param refConstraint the referential constraint, or null
   */
  public EdmAssociation(String namespace, String name, EdmAssociationEnd end1,
      EdmAssociationEnd end2, EdmReferentialConstraint refConstraint) {
    this.namespace = namespace;
    this.name = name;
    this.end1 = end1;
    this.end2 = end2;
    this.refConstraint = refConstraint;
  }

  public String getName() {
    return name;
  }

  /** @return namespace + "." + name, as in a navigation property's Relationship */
  public String getFullyQualifiedName() {
    // For example, namespace ns and name Order_Lines give ns.Order_Lines.
    return namespace + "." + name;
  }

  public EdmAssociationEnd getEnd1() {
    return end1;
  }

  public EdmAssociationEnd getEnd2() {
    return end2;
  }

  public EdmReferentialConstraint getRefConstraint() {
    return refConstraint;
  }
}
