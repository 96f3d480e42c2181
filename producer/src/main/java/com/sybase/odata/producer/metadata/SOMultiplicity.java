/*
 * How many results a service operation returns, parsed from and written as the same text: "1",
 * "0..1" or "*".
 */
package com.sybase.odata.producer.metadata;

/**
 * How many results a service operation returns.
 */
public enum SOMultiplicity {
    ONE("1"),
    ZERO_TO_ONE("0..1"),
    MANY("*");

    private final String text;

    SOMultiplicity(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /** Parses "1", "0..1" or "*"; null for any other text. */
    public static SOMultiplicity fromString(String s) {
        for (SOMultiplicity m : values()) {
            if (m.text.equals(s)) {
                return m;
            }
        }
        return null;
    }
}
