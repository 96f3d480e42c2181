/*
 * Expands ${NAME} and %NAME% environment references in a string in a single pass of the VAR
 * pattern. Names must start with a letter or underscore, so text such as %1% is left alone.
 */
package com.sybase.odata.producer.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands environment variables in paths and other settings.
 */
public final class EnvVarSubstitution {
    /** ${NAME} or %NAME%. */
    private static final Pattern VAR = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}|%([A-Za-z_][A-Za-z0-9_]*)%");

    private EnvVarSubstitution() {
    }

    /**
     * Replaces each ${NAME} and %NAME% by the value of the environment variable NAME. A reference
     * to an undefined variable stays as it is.
     *
     * @param s the text, or null
     * @return the expanded text
     */
    public static String substitute(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = VAR.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = System.getenv(m.group(1) != null ? m.group(1) : m.group(2));
            // quoteReplacement keeps a '$' or backslash inside a value from being read as a group
            // reference. An undefined variable puts back the whole match, so "%NOPE%" stays
            // "%NOPE%". Inserted values are not scanned again.
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
