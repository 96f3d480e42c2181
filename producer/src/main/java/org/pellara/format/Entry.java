/*
 * Wraps the single OEntity a parser produced from an entry body.
 */
package org.pellara.format;

import org.pellara.core.OEntity;

/**
 * A parsed entry.
 */
public class Entry {

  private final OEntity entity;

  public Entry(OEntity entity) {
    this.entity = entity;
  }

  public OEntity getEntity() {
    return entity;
  }
}
