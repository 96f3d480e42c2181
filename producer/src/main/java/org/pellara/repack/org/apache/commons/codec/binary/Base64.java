package org.pellara.repack.org.apache.commons.codec.binary;

/**
 * Base64 over java.util.Base64: unchunked encoding, lenient decoding.
 */
public class Base64 {

  private Base64() {
  }

  /**
   * @return the base64 text of the bytes, on one line
   */
  public static String encodeBase64String(byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  /**
   * Decodes base64 (also the URL-safe alphabet) and never throws: characters outside the
   * alphabet are skipped, decoding stops at the first '=', and a dangling last character is
   * dropped.
   *
   * @return the bytes, or null for null
   */
  public static byte[] decodeBase64(String s) {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '=')
        break;
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/')
        sb.append(c);
      else if (c == '-' || c == '_')
        sb.append(c == '-' ? '+' : '/');
    }
    if (sb.length() % 4 == 1)
      sb.setLength(sb.length() - 1);
    return java.util.Base64.getDecoder().decode(sb.toString());
  }
}
