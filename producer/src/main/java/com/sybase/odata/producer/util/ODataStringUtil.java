/*
 * Splits OData text at delimiter characters that lie outside single-quoted literals, keeping empty
 * tokens.
 */
package com.sybase.odata.producer.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers for OData URI texts.
 */
public final class ODataStringUtil {

    private ODataStringUtil() {
    }

    /**
     * Splits a text at each delimiter character that is not inside a single-quoted literal
     * (where '' stands for a quote). Empty tokens are kept.
     *
     * @param s      the text
     * @param delims the delimiter characters
     * @return the tokens
     */
    public static List<String> tokenize(String s, String delims) {
        List<String> tokens = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                // A doubled quote inside a literal toggles twice and leaves the state quoted, so
                // "'it''s,x'" stays one token. An unclosed quote makes the rest of the text a
                // single token.
                quoted = !quoted;
            } else if (!quoted && delims.indexOf(c) >= 0) {
                tokens.add(s.substring(start, i));
                start = i + 1;
            }
        }
        // The last token is always added, so "" yields [""] and "a," yields ["a", ""].
        tokens.add(s.substring(start));
        return tokens;
    }
}
