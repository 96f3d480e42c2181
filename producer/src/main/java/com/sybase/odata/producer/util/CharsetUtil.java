/*
 * Negotiates request and response encodings from HTTP headers. Each Accept-style header is first
 * parsed into an ordered map of lower-case names to quality values. Each chooser then scores its
 * candidates against that map, falling back to wildcard entries and breaking ties toward a
 * default. A null result means nothing the producer offers is acceptable.
 */
package com.sybase.odata.producer.util;

import com.sybase.odata.producer.odata.Format;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Content negotiation: the charset of a request and the encoding, charset and format of a
 * response, from the Content-Type and Accept* headers.
 */
public final class CharsetUtil {

    private CharsetUtil() {
    }

    /**
     * @param contentType the Content-Type header, or null
     * @return its charset parameter, or {@link Constants#PRODUCER_DEFAULT_CHARSET}; never null
     */
    public static String getRequestCharset(String contentType) {
        if (contentType != null) {
            // The media type before the first ';' has no '=' and is skipped. For text/plain;
            // charset="UTF-8" the result is UTF-8; an empty value moves on to the next parameter.
            // The name is not checked against the JVM.
            for (String param : contentType.split(";")) {
                int eq = param.indexOf('=');
                if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                    String cs = param.substring(eq + 1).trim().replace("\"", "");
                    if (!cs.isEmpty()) {
                        return cs;
                    }
                }
            }
        }
        return Constants.PRODUCER_DEFAULT_CHARSET;
    }

    /**
     * Chooses the content encoding with the highest quality; on a tie the preferred one, then
     * identity. Identity is acceptable unless refused by "identity;q=0" or "*;q=0".
     *
     * @param header     the Accept-Encoding header; null means identity
     * @param acceptable the encodings the producer can write, lower case
     * @param preferred  the encoding to choose on a tie
     * @return the encoding, or null when none is acceptable (406)
     */
    public static String getResponseEncoding(String header, Set<String> acceptable, String preferred) {
        if (header == null) {
            return Constants.IDENTITY_ENCODING;
        }
        Map<String, Float> q = parse(header);
        Float star = q.get("*");
        String best = null;
        float bestQ = 0;
        for (String enc : acceptable) {
            Float v = q.containsKey(enc) ? q.get(enc) : star;
            // With neither its own entry nor a '*' entry, identity gets a tiny quality, so it is
            // still chosen when nothing else is named; other encodings get 0 and are refused.
            float f = v != null ? v : Constants.IDENTITY_ENCODING.equals(enc) ? 0.001f : 0;
            // A tie needs a positive quality and goes to the lower rank. With gzip;q=0.5,
            // deflate;q=0.5 and gzip preferred, gzip wins. Two non-preferred encodings at equal
            // quality keep whichever came first in acceptable's iteration.
            if (f > bestQ || (f == bestQ && f > 0 && rank(enc, preferred) < rank(best, preferred))) {
                best = enc;
                bestQ = f;
            }
        }
        return best;
    }

    /**
     * Chooses the charset with the highest quality, the default on a tie.
     *
     * @param header the Accept-Charset header; null or empty means the default
     * @param dflt   the default charset
     * @return the charset, or null when none is acceptable (406)
     */
    public static String getResponseCharset(String header, String dflt) {
        if (header == null || header.trim().isEmpty()) {
            return dflt;
        }
        Map<String, Float> q = parse(header);
        Float star = q.get("*");
        // The default's quality is its own entry, else the '*' entry. With utf-16, *;q=0.1 and the
        // default UTF-8, the default starts at 0.1 and utf-16 then wins at 1.
        Float d = q.containsKey(dflt.toLowerCase(Locale.ROOT)) ? q.get(dflt.toLowerCase(Locale.ROOT)) : star;
        String best = d != null && d > 0 ? dflt : null;
        float bestQ = best != null ? d : 0;
        for (Map.Entry<String, Float> e : q.entrySet()) {
            // Only a strictly higher quality replaces the current choice, so the default keeps
            // ties. The name returned is the header's lower-case spelling, and unsupported names
            // are skipped.
            if (e.getValue() > bestQ && !"*".equals(e.getKey()) && isSupported(e.getKey())) {
                best = e.getKey();
                bestQ = e.getValue();
            }
        }
        return best;
    }

    /**
     * Chooses the format of the acceptable set that the Accept header ranks highest, judged by
     * the most specific matching media range; the default on a tie.
     *
     * @param accept     the Accept header; null or empty means the default
     * @param acceptable the formats allowed for the request
     * @param dflt       the default format
     * @return the format, or null when none is acceptable (406)
     */
    public static Format getResponseFormat(String accept, Set<Format> acceptable, Format dflt) {
        if (accept == null || accept.trim().isEmpty()) {
            return dflt;
        }
        Map<String, Float> q = parse(accept);
        Format best = null;
        float bestQ = 0;
        for (Format f : Format.values()) {
            if (acceptable.contains(f)) {
                String type = f.toString();
                Float v = q.get(type);
                if (v == null) {
                    v = q.get(type.substring(0, type.indexOf('/') + 1) + "*");
                }
                if (v == null) {
                    v = q.get("*/*");
                }
                // On equal positive quality the default format wins; otherwise the earlier
                // constant in Format's order stays.
                if (v != null && (v > bestQ || (v == bestQ && v > 0 && f == dflt))) {
                    best = f;
                    bestQ = v;
                }
            }
        }
        return best;
    }

    /** Parses "a;q=0.5, b" into lower-case names and their qualities (1 when not given). */
    private static Map<String, Float> parse(String header) {
        Map<String, Float> map = new LinkedHashMap<String, Float>();
        for (String item : header.split(",")) {
            String[] parts = item.split(";");
            String name = parts[0].trim().toLowerCase(Locale.ROOT);
            float q = 1;
            for (int i = 1; i < parts.length; i++) {
                String p = parts[i].trim();
                // A malformed q counts as 0 and so refuses the item, and values are not clamped.
                // Later duplicates of a name are ignored, and parameters other than q are dropped,
                // so gzip;q=0.5, br gives gzip 0.5 and br 1.
                if (p.startsWith("q=") || p.startsWith("Q=")) {
                    try {
                        q = Float.parseFloat(p.substring(2).trim());
                    } catch (NumberFormatException e) {
                        q = 0;
                    }
                }
            }
            if (!name.isEmpty() && !map.containsKey(name)) {
                map.put(name, q);
            }
        }
        return map;
    }

    private static int rank(String enc, String preferred) {
        // Lower is better: the preferred encoding first, then identity, then the others, with null
        // (nothing chosen yet) last.
        return enc == null ? 3 : enc.equals(preferred) ? 0 : Constants.IDENTITY_ENCODING.equals(enc) ? 1 : 2;
    }

    /** Whether this JVM has the charset; false also for an illegal name. */
    public static boolean isSupported(String charset) {
        try {
            // Charset.isSupported throws IllegalArgumentException, including
            // IllegalCharsetNameException, for a null or illegal name, and such names count as
            // unsupported.
            return Charset.isSupported(charset);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
