/*
 * Checked exception for configuration failures whose text is formatted from the ProducerMessage
 * bundle when it is built; getCode returns the message id, so callers can branch on the id instead
 * of the text.
 */
package com.sybase.odata.producer.util;

/**
 * A configuration error, carrying a message id of {@link ProducerMessage} and its formatted text.
 */
public class ConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The message id. */
    private final int code;

    /**
     * @param id   the message id
     * @param args the message arguments
     */
    public ConfigException(int id, Object... args) {
        super(ProducerMessage.message(id, args));
        code = id;
    }

    /** @return the message id */
    public int getCode() {
        return code;
    }
}
