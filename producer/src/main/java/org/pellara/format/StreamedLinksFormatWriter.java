/*
 * Callers open with start, add any number of links, possibly none, and close with end.
 */
package org.pellara.format;

/**
 * Writes a collection of links: start, writeLink for each, end.
 */
public interface StreamedLinksFormatWriter {

  /**
   * @param count the $inlinecount, or null
   */
  void start(Integer count);

  void writeLink(SingleLink link);

  /**
   * @param nextLink the URI of the next page, or null
   */
  void end(String nextLink);
}
