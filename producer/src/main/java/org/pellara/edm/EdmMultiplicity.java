/*
 * Lists the three multiplicities of an association end, each paired with the symbol $metadata uses
 * for it.
 */
package org.pellara.edm;

/**
 * The multiplicity of an association end.
 */
public enum EdmMultiplicity {

  ZERO_TO_ONE("0..1"), ONE("1"), MANY("*");

  private final String symbolString;

  private EdmMultiplicity(String symbolString) {
    this.symbolString = symbolString;
  }

  /** @return the $metadata form: "0..1", "1" or "*" */
  public String getSymbolString() {
    return symbolString;
  }
}
