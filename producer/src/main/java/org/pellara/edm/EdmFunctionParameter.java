/*
 * Holds one parameter of a function import: its name, its EDM type (simple or complex) and its
 * direction. The direction is a plain string that this class does not check.
 */
package org.pellara.edm;

/**
 * A parameter of a function import.
 */
public class EdmFunctionParameter {

  private final String name;
  private final EdmType type;
  private final String mode;

  /**
   * @param mode "In", "Out" or "InOut"
   */
  public EdmFunctionParameter(String name, EdmType type, String mode) {
    this.name = name;
    this.type = type;
    this.mode = mode;
  }

  public String getName() {
    return name;
  }

  public EdmType getType() {
    return type;
  }

  public String getMode() {
    return mode;
  }
}
