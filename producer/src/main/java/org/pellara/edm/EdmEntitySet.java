/*
 * Names one entity set and the entity type of its members; OEntity takes its type from here when
 * none is given.
 */
package org.pellara.edm;

/**
 * A named set of entities of one entity type.
 */
public class EdmEntitySet {

  private final String name;
  private final EdmEntityType type;

  public EdmEntitySet(String name, EdmEntityType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public EdmEntityType getType() {
    return type;
  }
}
