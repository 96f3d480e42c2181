/*
 * Records which dependent-role properties refer to which principal-role key properties, with both
 * roles given by name. The two lists are stored as given and never compared with each other. A
 * caller that pairs them by position must supply them in matching order and length.
 */
package org.pellara.edm;

import java.util.List;

/**
 * The key properties of the principal role that the dependent role's properties refer to.
 */
public class EdmReferentialConstraint {

  private final String principalRole;
  private final List<String> principalReferences;
  private final String dependentRole;
  private final List<String> dependentReferences;

  public EdmReferentialConstraint(String principalRole, List<String> principalReferences,
      String dependentRole, List<String> dependentReferences) {
    this.principalRole = principalRole;
    this.principalReferences = principalReferences;
    this.dependentRole = dependentRole;
    this.dependentReferences = dependentReferences;
  }

  public String getPrincipalRole() {
    return principalRole;
  }

  public List<String> getPrincipalReferences() {
    return principalReferences;
  }

  public String getDependentRole() {
    return dependentRole;
  }

  public List<String> getDependentReferences() {
    return dependentReferences;
  }
}
