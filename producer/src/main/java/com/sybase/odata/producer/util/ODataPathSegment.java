/*
 * Parses a resource path into segments, each a name with an optional key predicate, and parses a
 * key predicate into an ordered map from name to literal. buildPathSegmentList tokenizes the raw
 * path, decodes each piece and then splits off the parenthesised text. buildKeyPredicateMap later
 * splits that text at commas outside quotes. Both report malformed input as UnresolvedException
 * 30195 carrying the offending text.
 */
package com.sybase.odata.producer.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A segment of a resource path: a name such as "Orders" and, for "Orders(1)", the text of its key
 * predicate.
 */
public class ODataPathSegment {
    private final String path;
    private final String keyPredicate;

    private ODataPathSegment(String path, String keyPredicate) {
        this.path = path;
        this.keyPredicate = keyPredicate;
    }

    /** @return the decoded name of the segment */
    public String getPath() {
        return path;
    }

    /** @return the decoded text between the parentheses, or null when there is none or it is empty */
    public String getKeyPredicate() {
        return keyPredicate;
    }

    @Override
    public String toString() {
        return keyPredicate == null ? path : path + "(" + keyPredicate + ")";
    }

    /**
     * Splits a resource path, relative to the service root, into its segments. '/' inside quoted
     * literals does not split; percent escapes are decoded. One leading and one trailing '/' are
     * ignored.
     *
     * @param resourcePath the path, for example "Orders(1)/Items"
     * @return the segments; empty for the service root
     * @throws UnresolvedException 30195 for an empty segment or a malformed key predicate
     */
    public static List<ODataPathSegment> buildPathSegmentList(String resourcePath) throws UnresolvedException {
        List<ODataPathSegment> list = new ArrayList<ODataPathSegment>();
        String p = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
        if (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.isEmpty()) {
            return list;
        }
        // Splitting comes before decoding, so an encoded slash (%2F) stays inside its segment, and
        // only a literal quote character keeps a '/' from splitting. "Orders//Items" gives an
        // empty middle token, which is rejected below.
        for (String raw : ODataStringUtil.tokenize(p, "/")) {
            String s = decode(raw);
            int open = s.indexOf('(');
            // Rejected: an empty segment, a segment that starts with '(' such as "(1)", and
            // "Orders(1" with no closing parenthesis. The check runs on decoded text, so %28 and
            // %29 count as parentheses.
            if (s.isEmpty() || open == 0 || (open > 0 && !s.endsWith(")"))) {
                throw new UnresolvedException(30195, raw);
            }
            String key = open < 0 ? null : s.substring(open + 1, s.length() - 1);
            // For "Orders(1)", open is 6, giving the name "Orders" and the key "1". "Orders()"
            // gives an empty key, which is stored as null, so it reads the same as "Orders".
            list.add(new ODataPathSegment(open < 0 ? s : s.substring(0, open), key == null || key.isEmpty() ? null : key));
        }
        return list;
    }

    /**
     * Splits a key predicate such as "1" or "A=1,B='x'" into names and literal values. An
     * unnamed key is stored under {@link Constants#UNNAMED_KEY}.
     *
     * @param keyPredicate the text between the parentheses
     * @return the values by name, in order
     * @throws UnresolvedException 30195 when a part is empty or a key is unnamed among others
     */
    public static Map<String, String> buildKeyPredicateMap(String keyPredicate) throws UnresolvedException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        List<String> parts = ODataStringUtil.tokenize(keyPredicate, ",");
        for (String part : parts) {
            int eq = part.indexOf('=');
            int quote = part.indexOf('\'');
            // A part is named only when '=' comes after its first character and before any quote.
            // So "A=1" and "B='x'" are named, while "'a=b'" is an unnamed literal that contains
            // '='.
            boolean named = eq > 0 && (quote < 0 || quote > eq);
            String name = named ? part.substring(0, eq).trim() : Constants.UNNAMED_KEY;
            String value = (named ? part.substring(eq + 1) : part).trim();
            // Order matters: put runs only after the other checks pass, and a non-null return
            // means a repeated name, so "A=1,A=2" fails. An empty predicate tokenizes to one empty
            // part and fails. Values keep their quotes, for example "'x'".
            if (value.isEmpty() || name.isEmpty() || (!named && parts.size() > 1)
                    || map.put(name, value) != null) {
                throw new UnresolvedException(30195, keyPredicate);
            }
        }
        return map;
    }

    /** Decodes UTF-8 percent escapes; a '%' not followed by two hex digits stays as it is. */
    private static String decode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            // Works on UTF-8 bytes, so a multi-byte escape such as %C3%A9 rebuilds one character.
            // Negative bytes from non-ASCII input never count as hex digits.
            int hi = i + 2 < b.length && b[i] == '%' ? Character.digit(b[i + 1], 16) : -1;
            int lo = hi < 0 ? -1 : Character.digit(b[i + 2], 16);
            if (lo < 0) {
                out.write(b[i]);
            } else {
                out.write(hi * 16 + lo);
                i += 2;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
