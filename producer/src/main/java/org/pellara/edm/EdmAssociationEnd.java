/*
 * Holds the three values of one association end, fixed at construction. EdmNavigationProperty
 * points at two of these as its from and to roles.
 */
package org.pellara.edm;

/**
 * One end of an association: a role name, an entity type and a multiplicity.
 */
public class EdmAssociationEnd {

  private final String role;
  private final EdmEntityType type;
  private final EdmMultiplicity multiplicity;

  public EdmAssociationEnd(String role, EdmEntityType type, EdmMultiplicity multiplicity) {
    this.role = role;
    this.type = type;
    this.multiplicity = multiplicity;
  }

  public String getRole() {
    return role;
  }

  public EdmEntityType getType() {
    return type;
  }

  public EdmMultiplicity getMultiplicity() {
    return multiplicity;
  }
}
