/*
 * Association-end multiplicities with two spellings each: the text that fromString accepts and the
 * text that toString writes to $metadata.
 */
package com.sybase.odata.producer.metadata;

/**
 * The multiplicity of an association end.
 */
public enum Multiplicity {
    ONE("1", "1"),
    ZERO_TO_ONE("0..1", "0..1"),
    MANY("*", "*"),
    /**
     * Parsed from "1..*" but written as "*"; fromString matches only the parse text, so "*" always
     * yields MANY and never ONE_TO_MANY.
     */
    ONE_TO_MANY("1..*", "*");

    private final String text;
    private final String edmText;

    Multiplicity(String text, String edmText) {
        this.text = text;
        this.edmText = edmText;
    }

    /** The multiplicity as written in $metadata: "1", "0..1" or "*". */
    @Override
    public String toString() {
        return edmText;
    }

    /** Parses "1", "0..1", "*" or "1..*"; null for any other text. */
    public static Multiplicity fromString(String s) {
        for (Multiplicity m : values()) {
            if (m.text.equals(s)) {
                return m;
            }
        }
        return null;
    }
}
