/*
 * Callers bracket the streamed entity calls of one document with start and end.
 */
package org.pellara.format;

/**
 * Writes one entity as a whole document: start, the entity calls, end.
 */
public interface StreamedEntityFormatWriter extends StreamedFormatWriter {

  void start();

  void end();
}
