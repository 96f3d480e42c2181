/*
 * Gives every model type a fully qualified name that serves as its identity. equals requires the
 * same runtime class and the same name, and hashCode uses the name alone. getSimple maps a name to
 * a primitive constant.
 */
package org.pellara.edm;

/**
 * A type of the entity data model, known by its fully qualified name (e.g. Edm.Int32, ns.Order).
 * Two types are equal if they are of the same kind and have the same name.
 */
public abstract class EdmType {

  private final String fullyQualifiedTypeName;

  protected EdmType(String fullyQualifiedTypeName) {
    this.fullyQualifiedTypeName = fullyQualifiedTypeName;
  }

  /**
   * @return the primitive type of that name (e.g. "Edm.Int32"), or null if there is none
   */
  public static EdmSimpleType<?> getSimple(String typeName) {
    return EdmSimpleType.byName(typeName);
  }

  public String getFullyQualifiedTypeName() {
    return fullyQualifiedTypeName;
  }

  /** @return true for the primitive types */
  public boolean isSimple() {
    return false;
  }

  @Override
  public boolean equals(Object o) {
    // A complex type and an entity type both named ns.A are not equal, because their classes
    // differ.
    return o != null && o.getClass() == getClass()
        && fullyQualifiedTypeName.equals(((EdmType) o).fullyQualifiedTypeName);
  }

  @Override
  public int hashCode() {
    return fullyQualifiedTypeName.hashCode();
  }

  @Override
  public String toString() {
    return fullyQualifiedTypeName;
  }
}
