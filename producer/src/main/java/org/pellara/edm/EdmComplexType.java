/*
 * Describes a structured type without a key by name and property list. Its fully qualified name,
 * built as namespace.name, is what EdmType uses for equality and hashing.
 */
package org.pellara.edm;

import java.util.List;

/**
 * A structured type without a key, e.g. the row type of a service operation.
 */
public class EdmComplexType extends EdmType {

  private final String name;
  private final List<EdmProperty> properties;

  public EdmComplexType(String namespace, String name, List<EdmProperty> properties) {
    super(namespace + "." + name);
    this.name = name;
    this.properties = properties;
  }

  public String getName() {
    return name;
  }

  public List<EdmProperty> getProperties() {
    return properties;
  }
}
