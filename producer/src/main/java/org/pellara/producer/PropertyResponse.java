package org.pellara.producer;

import org.pellara.core.OProperty;

/**
 * A single property as a response; made by {@link Responses}.
 */
public class PropertyResponse {

  private final OProperty<?> property;

  PropertyResponse(OProperty<?> property) {
    this.property = property;
  }

  public OProperty<?> getProperty() {
    return property;
  }
}
