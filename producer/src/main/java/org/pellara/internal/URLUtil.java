package org.pellara.internal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pellara.core.OEntity;

/**
 * Percent-encoding of URIs and their parts.
 */
public class URLUtil {

  private static final String HEX = "0123456789ABCDEF";

  private URLUtil() {
  }

  /**
   * Percent-encodes (UTF-8) what may not stand in a URI: spaces, controls, non-ASCII and
   * {@code "<>\^`{|}}. Reserved characters and '%' are kept, so an encoded URI stays as it is.
   */
  public static String encodeRel(String s) {
    return encode(s, "");
  }

  /**
   * Like {@link #encodeRel(String)}, but also encodes '%', '?' and '#': for a set name and key
   * such as {@code Orders('a b')} appended to an encoded URI.
   */
  public static String encodeSegment(String s) {
    return encode(s, "%?#");
  }

  /** @return the entity's path relative to the service root, e.g. Orders(1), encoded */
  public static String entityPath(OEntity oe) {
    return encodeSegment(oe.getEntitySetName()
        + (oe.getEntityKey() == null ? "" : oe.getEntityKey().toKeyString()));
  }

  private static String encode(String s, String more) {
    StringBuilder sb = new StringBuilder();
    for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
      int c = b & 0xff;
      if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0 || more.indexOf(c) >= 0)
        sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
      else
        sb.append((char) c);
    }
    return sb.toString();
  }

  /**
   * @return the encoded uri with the query parameter name set to value (encoded, a space as %20:
   *         a '+' stands for itself in a query), replacing any former value: e.g. a next link
   *         with $skiptoken
   */
  public static String withQueryParam(String uri, String name, String value) {
    int q = uri.indexOf('?');
    StringBuilder sb = new StringBuilder(q < 0 ? uri : uri.substring(0, q));
    char sep = '?';
    if (q >= 0)
      for (String p : uri.substring(q + 1).split("&"))
        if (!p.isEmpty() && !p.equals(name) && !p.startsWith(name + "=")) {
          sb.append(sep).append(p);
          sep = '&';
        }
    return sb.append(sep).append(name).append('=')
        .append(URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")).toString();
  }

  /**
   * @return the request uri as a feed's next link: with the $skiptoken, without $skip (the token
   *         tells where the next page starts) and with $top, if any, less the entries written
   */
  public static String nextLink(String uri, String skipToken, int written) {
    Matcher top = Pattern.compile("[?&](\\$|%24)top=(\\d+)").matcher(uri);
    String link = withQueryParam(uri, "$skiptoken", skipToken).replaceAll("(?<=[?&])(\\$|%24)(skip|top)=[^&]*&", "");
    return top.find() ? withQueryParam(link, "$top", Integer.toString(Integer.parseInt(top.group(2)) - written)) : link;
  }
}
