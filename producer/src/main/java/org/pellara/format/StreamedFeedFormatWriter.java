package org.pellara.format;

import org.pellara.core.OEntity;

/**
 * A feed wraps the entity calls of StreamedFormatWriter: startFeed opens it, and endFeed or
 * endFeedDT (which also carries a delta token) closes it.
 */
public interface StreamedFeedFormatWriter extends StreamedFormatWriter {

  /**
   * Writes the start of the feed, including metadata or "start of document" stuff.
   * @param count - number of items to be written (nullable)
   * @param entitySetName - name of the entity set
   */
  void startFeed(Integer count, String entitySetName);

  /**
   * Write the end of the feed.
   * @param skipToken
   */
  void endFeed(String skipToken);

  /**
   * Writes the end of the feed and the deltaToken.
   * @param deltaToken
   * @param skipToken
   */
  void endFeedDT(String deltaToken, String skipToken);

  /**
   * Write a deleted entity
   * @param deletedEntity
   */
  void writeTombstone(OEntity deletedEntity);
}
