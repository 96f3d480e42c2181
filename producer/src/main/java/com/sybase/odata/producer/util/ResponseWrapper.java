/*
 * The outgoing response, either a plain HTTP reply or one operation of a batch. Handlers set the
 * status, headers, content type, charset and encoding, write through getWriter or getOutputStream,
 * and call finish to send what is buffered. With recording on, the body is kept for getBody.
 */
package com.sybase.odata.producer.util;

import com.sybase.odata.producer.odata.ODataException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.Cookie;

/**
 * The response as the handlers see it: an HTTP response or the response of a batch operation.
 */
public interface ResponseWrapper {

    /** Closes the streams and sends what is buffered. */
    void finish() throws IOException;

    /** @return the body stream, encoded with the content encoding */
    OutputStream getOutputStream() throws IOException;

    /** @return the body writer, in the response charset and content encoding */
    Writer getWriter() throws IOException;

    void reset();

    void setBuffering(boolean buffering);

    void setCharset(String charset);

    void setContentType(String contentType);

    void setCookie(Cookie cookie);

    /** Sets the content encoding: identity, gzip or deflate. */
    void setEncoding(String encoding) throws ODataException;

    void setHeader(String name, String value);

    /** Buffers the response and keeps it for {@link #getBody()}. */
    void setRecord(boolean record);

    void setStatus(HttpStatus status);

    boolean isRecording();

    String getContentType();

    String getCharset();

    String getEncoding();

    int getRawStatus();

    /** @return the headers set with setHeader, as "Name: value" lines */
    String getHeaders();

    /** @return the recorded body, as sent */
    byte[] getBody() throws IOException;

    /** @return a stream that takes a body as it is to be sent, without content encoding */
    OutputStream getRawOutputStream() throws IOException;
}
