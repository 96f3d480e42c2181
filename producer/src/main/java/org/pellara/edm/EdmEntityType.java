/*
 * Describes an entity type: its key property names, its properties and its navigation properties,
 * with name lookups over the last two. Its fully qualified name, namespace.name, drives equality,
 * so lookups of entity sets by type match on that name.
 */
package org.pellara.edm;

import java.util.List;

/**
 * An entity type: key property names, properties and navigation properties.
 */
public class EdmEntityType extends EdmType {

  private final String name;
  private final List<String> keys;
  private final List<EdmProperty> properties;
  private final List<EdmNavigationProperty> navigationProperties;

  /**
   * The navigation property list is kept as given, not copied: a caller may fill it after
   * building the associations, which themselves need this type.
   */
  public EdmEntityType(String namespace, String name, List<String> keys,
      List<EdmProperty> properties, List<EdmNavigationProperty> navigationProperties) {
    // For example, namespace ns and name Order give ns.Order, the value EdmType uses for equals
    // and hashCode.
    super(namespace + "." + name);
    this.name = name;
    this.keys = keys;
    this.properties = properties;
    this.navigationProperties = navigationProperties;
  }

  public String getName() {
    return name;
  }

  /** @return the names of the key properties */
  public List<String> getKeys() {
    return keys;
  }

  public List<EdmProperty> getProperties() {
    return properties;
  }

  /** @return the property of that name, or null */
  public EdmProperty findProperty(String name) {
    // Linear and case-sensitive; with duplicate names, the first property wins.
    for (EdmProperty p : properties)
      if (p.getName().equals(name))
        return p;
    return null;
  }

  public List<EdmNavigationProperty> getDeclaredNavigationProperties() {
    return navigationProperties;
  }

  /** @return the navigation property of that name, or null */
  public EdmNavigationProperty findDeclaredNavigationProperty(String name) {
    // Reads the list at call time, so navigation properties added after construction are found.
    for (EdmNavigationProperty p : navigationProperties)
      if (p.getName().equals(name))
        return p;
    return null;
  }
}
