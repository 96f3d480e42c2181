package com.sybase.odata.producer.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is a wrapper of <code>HttpServletResponse</code>.
 */
public class HttpServletResponseWrapper implements ResponseWrapper {
    /** The {@link HttpServletResponse} response object. */
    private HttpServletResponse response;

    /**
     * The current OuputStream object, set by getOutputStream(). It's either
     * equal to the response ServletOutputStream (if encoding is identity) or
     * to a Zip output stream.
     */
    private OutputStream out;

    /**
     * The current Writer object, set by getWriter(). It's a
     * BufferedWriter connected to the OutputStream returned by the
     * getOutputStream() of the underlying servlet response.
     */
    private Writer writer;

    /** The response encoding to use. */
    private String encoding;

    /** Whether record or not. */
    private boolean record;

    /** Response headers set through setHeader(). */
    private StringBuilder headers = new StringBuilder();

    /**
     * Creates a new instance of this http servlet response wrapper.
     *
     * @param response the HttpServletResponse object.
     */
    public HttpServletResponseWrapper(final HttpServletResponse response) {
        this.response = response;
    }

    /**
     * Close all streams.
     * 
     * @throws IOException Any IO exception that occurs while closing
     *         the OutputStream or Writer objects.
     */
    @Override
    public void finish() throws IOException {
        // Closing a gzip or deflate stream writes its trailer; without it the compressed body is
        // truncated. Nulling makes a second finish() skip the streams.
        if (out != null) {
            out.close();
            out = null;
        }
        if (writer != null) {
            writer.close();
            writer = null;
        }

        // Finish buffered response
        if (response instanceof BufferedResponse) {
            ((BufferedResponse) response).finish();
        }
    }

    /**
     * Get the output stream associated with this response.
     * 
     * @return An <code>OutputStream</code> object associated with the response.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        // Stream and writer are mutually exclusive, as in the servlet API; each check only looks
        // at the other one.
        if (writer != null) {
            throw new IllegalArgumentException("getOutputStream() with open writer");
        }

        // if we are already initialized, return.
        if (out != null) {
            // The same instance is returned, so all callers share one compressor.
            return out;
        }

        ServletOutputStream servletOutputStream = response.getOutputStream();

        // Build a Zip output stream on top of the response ServletOutputStream
        if ("gzip".equalsIgnoreCase(encoding)) {
            // syncFlush=true makes flush() push all pending compressed data to the client instead
            // of holding it in the deflater.
            out = new GZIPOutputStream(servletOutputStream, true);
        } else if ("deflate".equalsIgnoreCase(encoding)) {
            out = new DeflaterOutputStream(servletOutputStream, true);
        } else {
            out = servletOutputStream;
        }

        return out;
    }

    /**
     * Get a writer connected to the output stream associated with this response.
     * The writer has the same character encoding as the response.
     * 
     * @return A <code>Writer</code> object associated with the response.
     */
    @Override
    public Writer getWriter() throws IOException {
        // The writer wraps its own compression stream, which is not stored in out.
        if (out != null) {
            throw new IllegalArgumentException("getWriter() with open stream");
        }

        if (writer != null) {
            return writer;
        }

        // The charset is read only when the writer is first created; setCharset() after this does
        // not change it.
        String charsetName = response.getCharacterEncoding();

        ServletOutputStream servletOutputStream = response.getOutputStream();

        // Build a Zip output stream on top of the response ServletOutputStream
        OutputStream zipped;
        // setEncoding() must be called before the first getWriter() or getOutputStream(); null or
        // any other value means identity.
        if ("gzip".equalsIgnoreCase(encoding)) {
            zipped = new GZIPOutputStream(servletOutputStream, true);
        } else if ("deflate".equalsIgnoreCase(encoding)) {
            zipped = new DeflaterOutputStream(servletOutputStream, true);
        } else {
            zipped = servletOutputStream;
        }

        // Create a buffered writer (to ensure no call to the OutputStream is
        // made until we flush or close)
        writer = new BufferedWriter(new OutputStreamWriter(zipped, charsetName));

        return writer;
    }

    /**
     * Reset the response data. 
     */
    @Override
    public void reset() {
        // response.reset() throws IllegalStateException once the response is committed. The old
        // streams are dropped without being closed, so their pending output is lost.
        response.reset();
        headers.setLength(0);
        writer = null;
        out = null;
    }

    /**
     * Set whether this response is buffering or not.
     * 
     * @param buffering Whether this response is buffering or not.
     */
    @Override
    public void setBuffering(final boolean buffering) {
        setRecordAndBuffering(buffering, false);
    }

    /**
     * Set the response character set to use. The charset parameter must be set
     * before any call to getWriter().
     * 
     * @param charset The charset to output.
     *
     * @see javax.servlet.http.HttpServletResponse#setCharacterEncoding(java.lang.String)
     */
    @Override
    public void setCharset(final String charset) {
        response.setCharacterEncoding(charset);
    }

    /**
     * Set the <code>Content-Type</code> header.
     * 
     * @param contentType The value that will be set to the
     *        <code>Content-Type<code> header.
     *         
     * @see javax.servlet.http.HttpServletResponse#setContentType(java.lang.String)
     */
    @Override
    public void setContentType(final String contentType) {
        response.setContentType(contentType);
    }

    /**
     * Adds the specified cookie to the response.
     * @param cookie The cookie to set.
     * 
     * @see HttpServletResponse#addCookie(javax.servlet.http.Cookie)
     */
    @Override
    public void setCookie(final Cookie cookie) {
        response.addCookie(cookie);
    }

    /**
     * Set the content-encoding to use.
     * 
     * @param encoding The content encoding to use. It should be one of these:
     *        identity, deflate, gzip.
     */
    @Override
    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    /**
     * Adds a response header with the given name and value.
     * 
     * @param name The name of the header to set.
     * @param value The value to set.
     * 
     * @see javax.servlet.http.HttpServletResponse#setHeader(java.lang.String,
     *      java.lang.String)
     */
    @Override
    public void setHeader(final String name, final String value) {
        response.setHeader(name, value);
        // The underlying setHeader replaces an earlier value with the same name, but this log
        // keeps both lines.
        headers.append(name).append(": ").append(value).append('\n');
    }

    /**
     * Set whether this response is recording or not.
     * 
     * @param recording Whether this response is recording or not.
     */
    @Override
    public void setRecord(final boolean recording) {
        setRecordAndBuffering(recording, true);
    }

    /**
     * Set the buffering and recording state.
     * 
     * @param flag Whether the response is buffering or recording.
     * @param isRecord Whether the flag is for buffering or recording. 
     */
    private void setRecordAndBuffering(boolean flag, boolean isRecord) {
        // A false flag never unwraps the response: once buffered it stays buffered, and
        // setRecord(false) only clears the record flag.
        if (flag) {
            // Buffering must start before any stream is opened, since streams opened earlier write
            // straight to the unbuffered response.
            if (writer != null || out != null) {
                throw new IllegalArgumentException("record() with open streams");
            }
            // The response is wrapped only once, so repeated calls do not nest buffers.
            if (!(response instanceof BufferedResponse)) {
                response = new BufferedResponse(response);
            }
        }

        // setBuffering() leaves the record flag unchanged.
        if (isRecord) {
            record = flag;
        }
    }

    /**
     * Set the HTTP status code for this response.
     */
    @Override
    public void setStatus(final HttpStatus status) {
        response.setStatus(status.getCode());
    }

    /**
     * Get the recording state for this response.
     * 
     * @return Whether this response is recording or not.
     */
    @Override
    public boolean isRecording() {
        return record;
    }

    /**
     * Get the content-type for this response.
     * 
     * @return The content-type for this response.
     */
    @Override
    public String getContentType() {
        return response.getContentType();
    }

    /**
     * Get the response charset.
     * 
     * @return The character encoding used for this response.
     * 
     * @see javax.servlet.http.HttpServletResponse#getCharacterEncoding()
     */
    @Override
    public String getCharset() {
        return response.getCharacterEncoding();
    }

    /**
     * Get the content-encoding.
     * 
     * @return The response encoding.
     */
    @Override
    public String getEncoding() {
        return encoding;
    }

    /**
     * Get the HTTP status code set for the underlying response.
     * 
     * @return The HTTP status for this response.
     */
    @Override
    public int getRawStatus() {
        return response.getStatus();
    }

    /**
     * Get the headers set using setHeader().
     *
     * @return The headers set using setHeader().
     */
    @Override
    public String getHeaders() {
        return headers.toString();
    }

    /**
     * Get the HTTP response body. Open streams are closed first. Returns an
     * empty body if the response is not buffered.
     * 
     * @return The HTTP response body.
     * @throws IOException Any IO exception that occurs while closing
     *         the OutputStream or Writer objects.
     */
    @Override
    public byte[] getBody() throws IOException {
        // Streams are closed first so buffered writer text and compression trailers reach the
        // buffer; with gzip or deflate the returned bytes are compressed.
        if (response instanceof BufferedResponse) {
            // Close the entity output
            if (out != null) {
                out.close();
                out = null;
            }
            if (writer != null) {
                writer.close();
                writer = null;
            }

            // Return body
            return ((BufferedResponse) response).getBody();
        } else {
            // When the response is not buffered, a new empty array is returned.
            return new byte[0];
        }
    }

    /**
     * Retrieves the raw output stream underlying this response: the buffered
     * response's raw stream if buffering, otherwise the servlet output stream.
     * @return The associated raw output stream.
     */
    @Override
    public OutputStream getRawOutputStream() throws IOException {
        if (response instanceof BufferedResponse) {
            return ((BufferedResponse) response).getRawOutputStream();
        } else {
            return response.getOutputStream();
        }
    }
}
