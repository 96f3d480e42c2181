package com.sybase.odata.producer.util;

/**
 * This class defines HTTP status codes.
 */
public enum HttpStatus {
    /**
     * Constants are not in numeric order, so ordinal() says nothing about the code.
     */
    ACCEPTED(202, "Accepted"),
    BAD_REQUEST(400, "Bad Request"),
    CREATED(201, "Created"),
    FORBIDDEN(403, "Forbidden"),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
    NO_CONTENT(204, "No Content"),
    NOT_FOUND(404, "Not Found"),
    OK(200, "OK"),
    UNAUTHORIZED(401, "Unauthorized"),
    PRECONDITION_FAILED(412, "Precondition Failed"),
    NOT_MODIFIED(304, "Not Modified"),
    NOT_ACCEPTABLE(406, "Not Acceptable"),
    UNSUPPORTED_MEDIA_TYPE(415, "Unsupported Media Type"),
    SERVICE_UNAVAILABLE(503, "Service Unavailable"),
    METHOD_NOT_ALLOWED(405, "Method Not Allowed");

    /** HTTP statuses recognised by get(int). */
    private static final HttpStatus[] known = {
            ACCEPTED,
            BAD_REQUEST,
            CREATED,
            FORBIDDEN,
            INTERNAL_SERVER_ERROR,
            NO_CONTENT,
            NOT_FOUND,
            OK,
            UNAUTHORIZED,
            PRECONDITION_FAILED,
            NOT_MODIFIED,
            NOT_ACCEPTABLE,
            UNSUPPORTED_MEDIA_TYPE,
            SERVICE_UNAVAILABLE,
            METHOD_NOT_ALLOWED
    };

    /** Message associated with status. */
    private String msg;

    /** Numeric code associated with status. */
    private int code;

    /**
     * Creates a new instance of this http status.
     *
     * @param code status code.
     * @param msg status message.
     */
    HttpStatus(final int code, final String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Gets an HTTP status from an HTTP code.
     *
     * @param code Value of the HTTP status code.
     * @return The <code>HttpStatus</code> object, or INTERNAL_SERVER_ERROR if
     *         the code is not recognised.
     */
    public static HttpStatus get(final int code) {
        // known lists every constant, so get(503) returns SERVICE_UNAVAILABLE.
        for (HttpStatus status : known) {
            if (code == status.getCode()) {
                return status;
            }
        }
        // Any unlisted code, e.g. 418 or 302, maps to 500.
        return INTERNAL_SERVER_ERROR;
    }

    /**
     * Returns the status code.
     *
     * @return The numeric status code.
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets the status message associated with the status (e.g. "Bad Request"
     * for 400).
     *
     * @return The status message.
     */
    @Override
    public String toString() {
        // Returns the reason phrase, not the constant name: BAD_REQUEST prints as "Bad Request";
        // name() still gives "BAD_REQUEST".
        return msg;
    }
}
