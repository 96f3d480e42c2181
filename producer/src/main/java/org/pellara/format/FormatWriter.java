/*
 * Declares how a writer renders a value of type T to a Writer, together with the content type it
 * reports for the response.
 */
package org.pellara.format;

import java.io.Writer;

import org.pellara.util.IURIInfo;

/**
 * Writes one kind of response in one format.
 */
public interface FormatWriter<T> {

  /**
   * @param uriInfo the request's URIs (null for an error response)
   */
  void write(IURIInfo uriInfo, Writer w, T target);

  String getContentType();
}
