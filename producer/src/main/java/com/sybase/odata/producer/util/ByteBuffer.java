/*
 * Extends ByteArrayOutputStream so that its count can be read and lowered directly, letting
 * callers drop bytes written past a point.
 */
package com.sybase.odata.producer.util;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte array whose size can be cut back.
 */
public class ByteBuffer extends ByteArrayOutputStream {

    /** @param size the initial capacity */
    public ByteBuffer(int size) {
        super(size);
    }

    /** @return the number of bytes held */
    public synchronized int getSize() {
        return count;
    }

    /** Cuts the content to the given size, which is clamped to 0..getSize(). */
    public synchronized void setSize(int size) {
        // Only shrinks: with 10 bytes held, 4 gives 4, 20 leaves 10 and -3 gives 0. The capacity
        // is unchanged.
        count = Math.max(0, Math.min(size, count));
    }
}
