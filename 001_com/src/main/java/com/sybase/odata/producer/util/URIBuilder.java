package com.sybase.odata.producer.util;

/**
 * Builds the parameters of a query string.
 */
public final class URIBuilder {

    private URIBuilder() {
    }

    /**
     * Splits a decoded query at '&amp;', and each part at its first '='; a part without '='
     * has the value "".
     *
     * @param query the decoded query, or null
     * @return the parameters
     */
    public static MultivaluedMap<String, String> buildQueryMap(String query) {
        MultivaluedMap<String, String> map = new MultivaluedMap<String, String>();
        if (query != null) {
            for (String part : query.split("&")) {
                if (!part.isEmpty()) {
                    int eq = part.indexOf('=');
                    map.add(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : part.substring(eq + 1));
                }
            }
        }
        return map;
    }
}
