/*
 * Pairs each format the producer reads or writes with the MIME type that toString returns. For
 * example, JSON gives application/json and ALL gives the wildcard.
 */
package com.sybase.odata.producer.odata;

/**
 * Request and response formats. toString gives the MIME type.
 */
public enum Format {
    NONE(""), ALL("*/*"), ATOM("application/atom+xml"), ATOM_SVC("application/atomsvc+xml"),
    JSON("application/json"), XML("application/xml"), PLAIN("text/plain"),
    OCTET("application/octet-stream"), MULTIPART("multipart/mixed");

    private final String mimeType;

    Format(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return this.mimeType;
    }
}
