package com.sybase.odata.producer.util;

import com.sybase.odata.producer.odata.ODataException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is a HttpServletRequest wrapper.
 */
public class HttpServletRequestWrapper implements RequestWrapper {

    /** Original request object. */
    private HttpServletRequest request;

    /** Query parameters. */
    private MultivaluedMap<String, String> queryParams;

    /** Request encoding. */
    private String requestEncoding;

    /** Request character set.  */
    private String requestCharset;

    /** Response encoding. */
    private String responseEncoding;

    /** Response character set.  */
    private String responseCharset;

    /** Counts session IDs. */
    private static final AtomicLong sessionID = new AtomicLong(1);

    /** CSRF status. */
    private int csrfStatus;

    /**
     * Creates a new instance of this http servlet request wrapper.
     *
     * @param req the HttpServletRequest object.
     *
     * @throws URISyntaxException If URI syntax is wrong.
     */
    public HttpServletRequestWrapper(final HttpServletRequest req)
            throws URISyntaxException {
        // getRequestURL() excludes the query string, so it is appended to rebuild the full URI.
        String query = req.getQueryString();
        String requestURI = query == null ? req.getRequestURL().toString()
                : req.getRequestURL().toString() + "?" + query;

        // A malformed URL or query, such as one with a raw space, makes this throw
        // URISyntaxException.
        URI uri = new URI(requestURI);
        request = req;

        if (query != null) {
            // The raw query: its parameters are split before they are decoded.
            queryParams = URIBuilder.buildQueryMap(uri.getRawQuery());
        } else {
            // An empty map rather than null, so getParameterMap() never returns null.
            queryParams = new MultivaluedMap<String, String>();
        }

        // Set default values.
        responseCharset = "UTF-8";
        // These are defaults until validateContentEncodingsAndCharsets() runs; the request
        // encoding and charset stay null until then.
        responseEncoding = "identity";
        csrfStatus = 0;
    }

    /**
     * Validates the character and content encoding requirements for both the
     * request and response.
     *
     * <p>Throws error 406 if the client Accept header excludes all available
     * encodings
     *
     * <p>Throws error 415 if the request Content-Type header is for a charset
     * that the service does not support
     *
     * @throws ODataException Unacceptable Accept header, or unsupported
     *         Content-Type.
     */
    @Override
    public void validateContentEncodingsAndCharsets() throws ODataException {
        HashSet<String> acceptableEncodings = getAcceptableEncodings();

        // Which encoding to use for response? Default is identity.
        responseEncoding = validateResponseEncoding(acceptableEncodings,
                getHeader("Accept-Encoding"));
        // Reset to identity before throwing, so anything reading getResponseEncoding() while
        // building the error response gets a usable value rather than null.
        if (responseEncoding == null) {
            responseEncoding = "identity";
            throw new ODataException(HttpStatus.NOT_ACCEPTABLE,
                    30160, new Object[0]);
        }

        // What charset should be used for the response? Default is UTF-8.
        responseCharset = validateResponseCharset(
                getHeader("Accept-Charset"));
        // As above, UTF-8 is restored so the 406 error response can still be written.
        if (responseCharset == null) {
            responseCharset = "UTF-8";
            throw new ODataException(HttpStatus.NOT_ACCEPTABLE,
                    30161, new Object[0]);
        }

        // Second, validate the request encoding and charset. Check request
        // encoding.
        requestEncoding = getHeader("Content-Encoding");
        // A request with no Content-Encoding header is treated as uncompressed.
        if (requestEncoding == null) {
            requestEncoding = "identity";
        }
        // Lower-cased because the acceptable set holds only lower-case names, e.g. "GZIP" becomes
        // "gzip".
        requestEncoding = requestEncoding.toLowerCase();
        if (!acceptableEncodings.contains(requestEncoding)) {
            throw new ODataException(HttpStatus.UNSUPPORTED_MEDIA_TYPE,
                    30162, new Object[]{requestEncoding});
        }

        // And validate the request character set.
        requestCharset = CharsetUtil.getRequestCharset(
                request.getHeader("Content-Type"));
        // A syntactically illegal charset name is unsupported too.
        if (!CharsetUtil.isSupported(requestCharset)) {
            throw new ODataException(HttpStatus.UNSUPPORTED_MEDIA_TYPE,
                    30139, new Object[]{requestCharset});
        }
    }

    /**
     * Returns a set of acceptable content encodings.
     *
     * @return The set of acceptable content encodings.
     */
    public static HashSet<String> getAcceptableEncodings() {
        // A new set on each call, so callers may change it without affecting others.
        HashSet<String> set = new HashSet<String>();
        set.add("identity");
        set.add("gzip");
        set.add("deflate");
        return set;
    }

    /**
     * Determines the preferred response encoding from the acceptable encodings
     * and the Accept-Encoding header.
     *
     * @param acceptableEncodings The set of acceptable encodings.
     * @param headerVal The Accept-Encoding header value.
     *
     * @return The preferred encoding or null.
     */
    public static String validateResponseEncoding(
            final HashSet<String> acceptableEncodings,
            final String headerVal) {
        return CharsetUtil.getResponseEncoding(headerVal,
                acceptableEncodings, "gzip");
    }

    /**
     * Determines the preferred response charset from the Accept-Charset header
     * value.
     *
     * @param headerVal The Accept-Charset header value.
     *
     * @return The preferred charset or null.
     */
    public static String validateResponseCharset(final String headerVal) {
        String charset = CharsetUtil.getResponseCharset(headerVal,
                "UTF-8");
        // Null or a charset this JVM lacks both give null, which the caller turns into 406.
        if (charset == null || !Charset.isSupported(charset)) {
            charset = null;
        }
        return charset;
    }

    /**
     * Returns the response charset.
     * 
     * @return The charset of the response.
     */
    @Override
    public String getResponseCharset() {
        return responseCharset;
    }

    @Override
    public String getResponseEncoding() {
        return responseEncoding;
    }

    @Override
    public String getRequestCharset() {
        return requestCharset;
    }

    @Override
    public String getRequestEncoding() {
        return requestEncoding;
    }

    @Override
    public int getContentLength() {
        return request.getContentLength();
    }

    /**
     * Return the HTTP request body as a line-oriented input stream.
     * 
     * @return The input stream to read.
     * @throws IOException If any stream exception occurs.
     */
    @Override
    public BufferedReader getReader() throws IOException {
        // Depends on validateContentEncodingsAndCharsets() having set requestCharset;
        // InputStreamReader throws NullPointerException for a null charset name.
        if ("gzip".equalsIgnoreCase(requestEncoding)) {
            // The GZIPInputStream constructor reads the gzip header at once, so a body that is not
            // gzip fails here with an IOException.
            GZIPInputStream gzipInputStream =
                    new GZIPInputStream(request.getInputStream());
            return new BufferedReader(
                    new InputStreamReader(gzipInputStream, requestCharset));

        } else if ("deflate".equalsIgnoreCase(requestEncoding)) {
            // The default Inflater expects zlib-wrapped data, which is the HTTP "deflate" format.
            InflaterInputStream inflaterInputStream =
                    new InflaterInputStream(request.getInputStream());
            return new BufferedReader(
                    new InputStreamReader(inflaterInputStream, requestCharset));

        }

        return new BufferedReader(new InputStreamReader(
                request.getInputStream(), requestCharset));

    }

    /**
     * Return the HTTP request body as an input stream.
     * 
     * @return The input stream to read.
     * @throws IOException If any stream exception occurs.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        if ("gzip".equalsIgnoreCase(requestEncoding)) {
            return new GZIPInputStream(request.getInputStream());

        } else if ("deflate".equalsIgnoreCase(requestEncoding)) {
            return new InflaterInputStream(request.getInputStream());
        }

        return request.getInputStream();
    }

    @Override
    public String getHeader(final String name) {
        return request.getHeader(name);
    }

    @Override
    public long getHeaderDate(final String name)
            throws IllegalArgumentException {
        // A missing header gives -1; a header in none of the three formats throws
        // IllegalArgumentException.
        return HttpDate.parseDate(request.getHeader(name));
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public String getRequestURL() {
        return request.getRequestURL().toString();
    }

    @Override
    public String getContextPath() {
        return request.getContextPath();
    }

    @Override
    public int getCSRFStatus() {
        return csrfStatus;
    }

    @Override
    public String getQueryString() {
        return request.getQueryString();
    }

    @Override
    public String getScheme() {
        return request.getScheme();
    }

    @Override
    public String getSessionID() {
        // The counter is static and shared by all wrappers, and each call uses up a value: the
        // first calls return "1", "2", and the tenth returns "a".
        return Long.toHexString(sessionID.getAndIncrement());
    }

    @Override
    public String getUserAgent() {
        return request.getHeader("User-Agent");
    }

    @Override
    public MultivaluedMap<String, String> getParameterMap() {
        return queryParams;
    }

    @Override
    public void setCSRFStatus(final int status) {
        this.csrfStatus = status;
    }

    /**
     * Validates that an If-Match header, if present, has the value '*'.
     * 
     * @throws ODataException If the validation failed.
     */
    @Override
    public void validateNoIfMatch() throws ODataException {
        String ifMatch = request.getHeader("If-Match");

        // If the client specified no If-Match header, do nothing.
        if (ifMatch == null) {
            return;
        }

        // Surrounding whitespace is ignored; any entity tag, even a valid one, is rejected with
        // 400.
        if (!ifMatch.trim().equals("*")) {
            throw new ODataException(HttpStatus.BAD_REQUEST,
                    30158, new Object[]{"If-Match"});
        }
    }

    /**
     * Validates that there is no If-None-Match header.
     * 
     * @throws ODataException If the validation failed.
     */
    @Override
    public void validateNoIfNoneMatch() throws ODataException {
        String ifNoneMatch = request.getHeader("If-None-Match");

        // If the client specified no If-None-Match header, do nothing.
        if (ifNoneMatch == null) {
            return;
        }

        // Any If-None-Match value, including "*", is rejected.
        throw new ODataException(HttpStatus.BAD_REQUEST,
                30158, new Object[]{"If-None-Match"});
    }
}
