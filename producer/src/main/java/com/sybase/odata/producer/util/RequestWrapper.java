/*
 * The request as the handlers read it, whether it came over HTTP or inside a batch: headers, body,
 * URL parts and query parameters. validateContentEncodingsAndCharsets is where the request and
 * response charsets and encodings are checked and chosen.
 */
package com.sybase.odata.producer.util;

import com.sybase.odata.producer.odata.ODataException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * The request as the handlers see it: an HTTP request or an operation of a batch.
 */
public interface RequestWrapper {

    /**
     * Chooses the response encoding and charset and checks those of the request.
     *
     * @throws ODataException 406 or 415 when none is acceptable or supported.
     */
    void validateContentEncodingsAndCharsets() throws ODataException;

    String getResponseCharset();

    String getResponseEncoding();

    String getRequestCharset();

    String getRequestEncoding();

    int getContentLength();

    /** @return the decoded request body as text */
    BufferedReader getReader() throws IOException;

    /** @return the decoded request body */
    InputStream getInputStream() throws IOException;

    String getHeader(String name);

    /** @return the header as milliseconds, or -1 when it is absent */
    long getHeaderDate(String name);

    String getMethod();

    /** @return the request URL without its query */
    String getRequestURL();

    String getContextPath();

    int getCSRFStatus();

    void setCSRFStatus(int status);

    /**
     * URIInfo appends this raw after '?' to getRequestURL and treats null as no query. It parses
     * the result with new URI, so together they must form a well-formed URI.
     */
    String getQueryString();

    String getScheme();

    String getSessionID();

    String getUserAgent();

    /** @return the decoded query parameters */
    MultivaluedMap<String, String> getParameterMap();

    /** @throws ODataException when an If-Match header other than "*" is present */
    void validateNoIfMatch() throws ODataException;

    /** @throws ODataException when an If-None-Match header is present */
    void validateNoIfNoneMatch() throws ODataException;
}
