/*
 * Parses a raw query string into a multivalued map of decoded names and values, keeping repeated
 * names in their order.
 */
package com.sybase.odata.producer.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds the parameters of a query string.
 */
public final class URIBuilder {

    private URIBuilder() {
    }

    /**
     * Splits a raw query at '&amp;', and each part at its first '=', and percent-decodes the names
     * and values ('+' stays itself); a part without '=' has the value "".
     *
     * @param query the raw (encoded) query, or null
     * @return the parameters
     */
    public static MultivaluedMap<String, String> buildQueryMap(String query) {
        MultivaluedMap<String, String> map = new MultivaluedMap<String, String>();
        if (query != null) {
            for (String part : query.split("&")) {
                if (!part.isEmpty()) {
                    int eq = part.indexOf('=');
                    // "a=1&b&&c=x=y&a=2" gives a: [1, 2], b: [""] and c: ["x=y"]. The empty part
                    // between the two '&' is skipped.
                    map.add(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
                }
            }
        }
        return map;
    }

    private static String decode(String s) {
        // '+' becomes %2B first, so URLDecoder keeps it as a plus instead of a space. A malformed
        // escape such as "%zz" makes URLDecoder throw IllegalArgumentException.
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
