/*
 * Carries the model, entity set name and optional key a parser needs, as public final fields. Only
 * three of the six constructor arguments are stored, so the other three cannot be read back from
 * an instance.
 */
package org.pellara.format;

import org.pellara.core.ODataVersion;
import org.pellara.core.OEntityKey;
import org.pellara.edm.EdmDataServices;
import org.pellara.internal.FeedCustomizationMapping;

/**
 * What a parser needs to know about the body it reads.
 */
public class Settings {

  public final EdmDataServices metadata;
  public final String entitySetName;
  public final OEntityKey entityKey;

  /**
   * The version, fcMapping and isResponse arguments are not used.
   *
   * @param entityKey the key of the entity being updated, or null
   */
  public Settings(ODataVersion version, EdmDataServices metadata, String entitySetName,
      OEntityKey entityKey, FeedCustomizationMapping fcMapping, boolean isResponse) {
    this.metadata = metadata;
    this.entitySetName = entitySetName;
    this.entityKey = entityKey;
  }
}
