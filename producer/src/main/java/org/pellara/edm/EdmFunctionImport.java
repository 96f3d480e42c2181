/*
 * Holds a service operation's declaration: name, result entity set, return type text, HTTP method
 * and parameters, all stored as given. The return type stays a string, not an EdmType. A reader
 * wanting the item type of a Collection(...) form has to take the string apart itself.
 */
package org.pellara.edm;

import java.util.List;

/**
 * A service operation as declared in $metadata.
 */
public class EdmFunctionImport {

  private final String name;
  private final EdmEntitySet entitySet;
  private final String returnType;
  private final String httpMethod;
  private final List<EdmFunctionParameter> parameters;

  /**
   * @param entitySet the set of the returned entities, or null
   * @param returnType the ReturnType as written in $metadata (e.g. "Edm.Int32",
   *          "Collection(ns.Address)"), or null
   * @param httpMethod "GET" or "POST"
   */
  public EdmFunctionImport(String name, EdmEntitySet entitySet, String returnType,
      String httpMethod, List<EdmFunctionParameter> parameters) {
    this.name = name;
    this.entitySet = entitySet;
    this.returnType = returnType;
    this.httpMethod = httpMethod;
    this.parameters = parameters;
  }

  public String getName() {
    return name;
  }

  public EdmEntitySet getEntitySet() {
    return entitySet;
  }

  public String getReturnType() {
    return returnType;
  }

  public String getHttpMethod() {
    return httpMethod;
  }

  public List<EdmFunctionParameter> getParameters() {
    return parameters;
  }
}
