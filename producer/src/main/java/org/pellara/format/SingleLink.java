/*
 * Holds one entity URI; its constructor is package-private, leaving creation to SingleLinks.
 */
package org.pellara.format;

/**
 * The URI of one entity, as in a $links body; made by {@link SingleLinks}.
 */
public class SingleLink {

  private final String uri;

  SingleLink(String uri) {
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }
}
