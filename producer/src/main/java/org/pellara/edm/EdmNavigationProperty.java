/*
 * Names the path from an entity type across an association: the relationship, the end it starts
 * from and the end it reaches. The constructor stores both ends without checking that they belong
 * to the relationship. Callers must therefore pass that association's own ends.
 */
package org.pellara.edm;

/**
 * A navigation property: the named way from one end of an association to the other.
 */
public class EdmNavigationProperty {

  private final String name;
  private final EdmAssociation relationship;
  private final EdmAssociationEnd fromRole;
  private final EdmAssociationEnd toRole;

  public EdmNavigationProperty(String name, EdmAssociation relationship,
      EdmAssociationEnd fromRole, EdmAssociationEnd toRole) {
    this.name = name;
    this.relationship = relationship;
    this.fromRole = fromRole;
    this.toRole = toRole;
  }

  public String getName() {
    return name;
  }

  public EdmAssociation getRelationship() {
    return relationship;
  }

  public EdmAssociationEnd getFromRole() {
    return fromRole;
  }

  /** @return the far end, whose type and multiplicity the related entities have */
  public EdmAssociationEnd getToRole() {
    return toRole;
  }
}
