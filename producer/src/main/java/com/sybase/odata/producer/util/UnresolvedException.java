/*
 * Checked exception carrying a ProducerMessage id and the text formatted from it at construction.
 * Callers branch on getCode, for example on 30195, which the path and key parsers raise.
 */
package com.sybase.odata.producer.util;

/**
 * A failure that the caller resolves by its code (a message id of {@link ProducerMessage}), for
 * example into an HTTP status.
 */
public class UnresolvedException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The message id. */
    private final int code;

    /**
     * @param id   the message id
     * @param args the message arguments
     */
    public UnresolvedException(int id, Object... args) {
        super(ProducerMessage.message(id, args));
        code = id;
    }

    /** @return the message id */
    public int getCode() {
        return code;
    }
}
