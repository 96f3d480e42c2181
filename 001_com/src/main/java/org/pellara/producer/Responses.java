package org.pellara.producer;

import java.util.List;

import org.pellara.core.OEntity;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmEntitySet;

/**
 * Factory for the responses that the format writers take.
 */
public class Responses {

  private Responses() {
  }

  public static PropertyResponse property(OProperty<?> property) {
    return new PropertyResponse(property);
  }

  /**
   * @param inlineCount the $inlinecount, or null
   * @param skipToken the $skiptoken of the next page, or null
   */
  public static EntitiesResponse entities(List<OEntity> entities, EdmEntitySet entitySet,
      Integer inlineCount, String skipToken) {
    return new EntitiesResponse(entities, entitySet, inlineCount, skipToken);
  }
}
