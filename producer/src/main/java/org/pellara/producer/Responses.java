package org.pellara.producer;

import org.pellara.core.OProperty;

/**
 * Factory for the responses that the format writers take.
 */
public class Responses {

  private Responses() {
  }

  public static PropertyResponse property(OProperty<?> property) {
    return new PropertyResponse(property);
  }
}
