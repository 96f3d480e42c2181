package org.pellara.producer;

import java.util.List;

import org.pellara.core.OEntity;
import org.pellara.edm.EdmEntitySet;

/**
 * The entities of a feed, with the inline count and skip token; made by {@link Responses}.
 */
public class EntitiesResponse {

  private final List<OEntity> entities;
  private final EdmEntitySet entitySet;
  private final Integer inlineCount;
  private final String skipToken;

  EntitiesResponse(List<OEntity> entities, EdmEntitySet entitySet, Integer inlineCount,
      String skipToken) {
    this.entities = entities;
    this.entitySet = entitySet;
    this.inlineCount = inlineCount;
    this.skipToken = skipToken;
  }

  public List<OEntity> getEntities() {
    return entities;
  }

  public EdmEntitySet getEntitySet() {
    return entitySet;
  }

  /** @return the $inlinecount, or null */
  public Integer getInlineCount() {
    return inlineCount;
  }

  /** @return the $skiptoken of the next page, or null */
  public String getSkipToken() {
    return skipToken;
  }
}
