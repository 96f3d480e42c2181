/*
 * Gathers a service's whole model under one namespace and container name: types, associations,
 * entity sets, association sets and function imports. Each list is kept as passed. Lookups by set
 * name or by entity type scan entitySets in order, so the first match wins and a missing set gives
 * null.
 */
package org.pellara.edm;

import java.util.List;

/**
 * The whole model of a service: one schema and one entity container.
 */
public class EdmDataServices {

  private final String namespace;
  private final String containerName;
  private final List<EdmEntityType> entityTypes;
  private final List<EdmComplexType> complexTypes;
  private final List<EdmAssociation> associations;
  private final List<EdmEntitySet> entitySets;
  private final List<EdmAssociationSet> associationSets;
  private final List<EdmFunctionImport> functionImports;

  public EdmDataServices(String namespace, String containerName, List<EdmEntityType> entityTypes,
      List<EdmComplexType> complexTypes, List<EdmAssociation> associations,
      List<EdmEntitySet> entitySets, List<EdmAssociationSet> associationSets,
      List<EdmFunctionImport> functionImports) {
    // Lists are stored without copying, so changes a caller makes afterwards show through the
    // getters.
    this.namespace = namespace;
    this.containerName = containerName;
    this.entityTypes = entityTypes;
    this.complexTypes = complexTypes;
    this.associations = associations;
    this.entitySets = entitySets;
    this.associationSets = associationSets;
    this.functionImports = functionImports;
  }

  /** @return the schema namespace */
  public String getNamespace() {
    return namespace;
  }

  /** @return the name of the (default) entity container */
  public String getContainerName() {
    return containerName;
  }

  public List<EdmEntityType> getEntityTypes() {
    return entityTypes;
  }

  public List<EdmComplexType> getComplexTypes() {
    return complexTypes;
  }

  public List<EdmAssociation> getAssociations() {
    return associations;
  }

  public List<EdmEntitySet> getEntitySets() {
    return entitySets;
  }

  public List<EdmAssociationSet> getAssociationSets() {
    return associationSets;
  }

  public List<EdmFunctionImport> getFunctionImports() {
    return functionImports;
  }

  /** @return the entity set of that name, or null */
  public EdmEntitySet getEdmEntitySet(String name) {
    // Exact, case-sensitive comparison against each set's name, in list order.
    for (EdmEntitySet es : entitySets)
      if (es.getName().equals(name))
        return es;
    return null;
  }

  /** @return the first entity set of that type, or null */
  public EdmEntitySet findEdmEntitySet(EdmEntityType type) {
    // Uses EdmType.equals, so a separate EdmEntityType instance with the same fully qualified name
    // still matches. When several sets share a type, the earliest in the list is returned.
    for (EdmEntitySet es : entitySets)
      if (es.getType().equals(type))
        return es;
    return null;
  }
}
