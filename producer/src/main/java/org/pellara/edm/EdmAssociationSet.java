/*
 * Binds an association to two concrete entity sets, matched to the ends by position: end1Set goes
 * with getEnd1 and end2Set with getEnd2. The constructor takes the sets as given, so callers must
 * pass them in end order.
 */
package org.pellara.edm;

/**
 * An association between two entity sets; end1Set goes with the association's end 1.
 */
public class EdmAssociationSet {

  private final String name;
  private final EdmAssociation association;
  private final EdmEntitySet end1Set;
  private final EdmEntitySet end2Set;

  public EdmAssociationSet(String name, EdmAssociation association, EdmEntitySet end1Set,
      EdmEntitySet end2Set) {
    this.name = name;
    this.association = association;
    this.end1Set = end1Set;
    this.end2Set = end2Set;
  }

  public String getName() {
    return name;
  }

  public EdmAssociation getAssociation() {
    return association;
  }

  public EdmEntitySet getEnd1EntitySet() {
    return end1Set;
  }

  public EdmEntitySet getEnd2EntitySet() {
    return end2Set;
  }
}
