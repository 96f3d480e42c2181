/*
 * Pairs a name and an EDM type with a value, all fixed once built. The constructor is
 * package-private, so only classes in org.pellara.core create one, as OProperties does.
 */
package org.pellara.core;

import org.pellara.edm.EdmType;

/**
 * A named, typed value of an entity or complex object; made by {@link OProperties}.
 */
public class OProperty<T> {

  private final String name;
  private final EdmType type;
  private final T value;

  OProperty(String name, EdmType type, T value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public EdmType getType() {
    return type;
  }

  public T getValue() {
    return value;
  }
}
