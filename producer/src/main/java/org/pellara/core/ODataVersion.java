/*
 * Lists the OData versions with their header strings. parse maps a header value to a constant, and
 * isGT and isGE compare by declaration order, V1 < V2 < V3.
 */
package org.pellara.core;

/**
 * The OData protocol versions, as sent in the DataServiceVersion headers.
 */
public enum ODataVersion {

  V1("1.0"), V2("2.0"), V3("3.0");

  /** The header value, e.g. "2.0". */
  public final String asString;

  private ODataVersion(String asString) {
    this.asString = asString;
  }

  /**
   * @return the version written as s ("2.0")
   * @throws IllegalArgumentException if s names no known version
   */
  public static ODataVersion parse(String s) {
    // Only the exact text after trimming matches: " 2.0 " gives V2, but "2" or null throws.
    for (ODataVersion v : values())
      if (v.asString.equals(s == null ? null : s.trim()))
        return v;
    throw new IllegalArgumentException("Unknown version: " + s);
  }

  /** @return true if this version is newer than other */
  public boolean isGT(ODataVersion other) {
    return compareTo(other) > 0;
  }

  /** @return true if this version is other or newer */
  public boolean isGE(ODataVersion other) {
    return compareTo(other) >= 0;
  }
}
