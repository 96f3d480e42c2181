package org.pellara.producer;

import java.util.List;

import org.pellara.core.OEntity;
import org.pellara.edm.EdmEntitySet;

/**
 * The entities of a feed, with the inline count and skip token.
 */
public interface EntitiesResponse {

  List<OEntity> getEntities();

  EdmEntitySet getEntitySet();

  /** @return the $inlinecount, or null */
  Integer getInlineCount();

  /** @return the $skiptoken of the next page, or null */
  String getSkipToken();
}
