/*
 * Wraps a servlet response so that everything written through its output stream lands in an
 * in-memory buffer. Nothing reaches the client until finish() copies the buffer across once, with
 * an exact Content-Length. Until then, reset() and resetBuffer() can discard a partly written
 * body, and getBody() yields a copy for reuse.
 */
package com.sybase.odata.producer.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

/**
 * A response whose body is held in memory until {@link #finish()}, so that it can be replaced
 * after an error and kept for repeatable requests.
 */
public class BufferedResponse extends javax.servlet.http.HttpServletResponseWrapper {
    /** The body written so far. */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /** Whether finish() has sent the body. */
    private boolean finished;

    /** The stream over the buffer. */
    private final ServletOutputStream stream = new ServletOutputStream() {
        @Override
        public void write(int b) {
            buffer.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            buffer.write(b, off, len);
        }

        @Override
        public boolean isReady() {
            // Writes go to memory and never block, so the stream is always ready; non-blocking
            // output through a write listener is refused.
            return true;
        }

        @Override
        public void setWriteListener(WriteListener listener) {
            throw new IllegalStateException();
        }
    };

    /** @param response the response to send to */
    public BufferedResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return stream;
    }

    /** @return the stream over the buffer, for a body that is already encoded */
    public OutputStream getRawOutputStream() {
        return stream;
    }

    /** @return the body written so far */
    public byte[] getBody() {
        // Returns a copy, so later writes do not change it.
        return buffer.toByteArray();
    }

    @Override
    public void reset() {
        super.reset();
        // Clears the buffered body together with the wrapped response's status and headers.
        buffer.reset();
    }

    @Override
    public void resetBuffer() {
        super.resetBuffer();
        buffer.reset();
    }

    /** Sends the buffered body, with its length, to the response; later calls do nothing. */
    public void finish() throws IOException {
        if (!finished) {
            finished = true;
            // Content-Length can be set only before the headers are sent; once the response is
            // committed, the body is written without it.
            if (!getResponse().isCommitted()) {
                getResponse().setContentLength(buffer.size());
            }
            buffer.writeTo(getResponse().getOutputStream());
            getResponse().flushBuffer();
        }
    }
}
