/*
 * Each method runs once per response, in the order start, writeLink, end.
 */
package org.pellara.format;

/**
 * Writes the single link of a $links request: start, writeLink, end.
 */
public interface StreamedLinkFormatWriter {

  void start();

  void writeLink(SingleLink link);

  void end();
}
