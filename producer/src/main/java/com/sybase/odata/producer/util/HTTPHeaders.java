/*
 * Stores one value per HTTP header name, with lookups that ignore letter case.
 */
package com.sybase.odata.producer.util;

import java.util.TreeMap;

/**
 * The HTTPHeaders class is a simple container for the case-independent HTTP
 * headers found in HTTP requests and responses.
 *
 */
public class HTTPHeaders {

    /** The list of name/value pairs of HTTP headers. */
    private TreeMap<String,String> headers;

    /**
     * The default constructor.
     */
    public HTTPHeaders() {
        // CASE_INSENSITIVE_ORDER makes "Content-Type" and "content-type" the same key. Putting
        // either spelling again replaces the value but keeps the key spelling stored first.
        headers  = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Getter for the value of a header field.
     *
     * @param  headerName the potentially mixed-case name of the header
     * @return the header value
     */
    public String get(final String headerName) {
        // Returns null when no header with that name, in any case, is present.
        return headers.get(headerName);
    }

    /**
     * Setter for the value of a header field.
     *
     * @param  headerName the potentially mixed-case name of the header
     * @param  headerValue a new header value
     */
    public void put(final String headerName, final String headerValue) {
        // Only one value is kept per name, so a repeated header replaces the earlier value instead
        // of adding to it.
        headers.put(headerName, headerValue);
    }

    /**
     * Getter for the number of available header entries.
     *
     * @return the number of HTTP headers
     */
    public int size() {
        // Counts distinct names ignoring case, so headers that differ only in case count once.
        return headers.size();
    }

    /**
     * Does the collection contains the header field?
     *
     * @param headerName the name of the header
     * @return true if the header field is present in the header map.
     */
    public boolean containsKey(final String headerName) {
        // Ignores case, in the same way as get.
        return headers.containsKey(headerName);
    }
}
