package org.pellara.util;

import java.net.URI;

/**
 * The parts of a request URI that the format writers need.
 */
public interface IURIInfo {

  /**
   * @return the service root, percent-encoded and ending in "/"
   */
  URI getBaseUri();

  /**
   * @return the whole request URI, percent-encoded, with its query
   */
  URI getRequestUri();
}
