/*
 * Builds SingleLink values, either from a ready URI or from a service root and an entity.
 */
package org.pellara.format;

import org.pellara.core.OEntity;
import org.pellara.internal.URLUtil;

/**
 * Factory for {@link SingleLink} values.
 */
public class SingleLinks {

  private SingleLinks() {
  }

  public static SingleLink create(String uri) {
    return new SingleLink(uri);
  }

  /**
   * @param serviceUrl the service root, not encoded
   * @return the link serviceUrl/SetName(key), percent-encoded
   */
  public static SingleLink create(String serviceUrl, OEntity entity) {
    // Adds a missing trailing slash so the entity path joins cleanly, e.g. a root ending in svc
    // becomes svc/ before encoding; a root already ending in / is left alone.
    String base = serviceUrl.endsWith("/") ? serviceUrl : serviceUrl + "/";
    return new SingleLink(URLUtil.encodeRel(base) + URLUtil.entityPath(entity));
  }
}
