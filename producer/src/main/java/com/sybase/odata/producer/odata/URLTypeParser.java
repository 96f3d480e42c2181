/*
 * Turns a URI literal into a property of a named primitive type. It resolves the type, strips the
 * quote wrapper or numeric suffix that the type allows, and passes the remaining text, or the
 * decoded bytes for binary, to OProperties.simple. Any IllegalArgumentException along the way
 * becomes ODataException 30042, including the NumberFormatException from hex parsing, so callers
 * see one error for every malformed literal. The single shared instance holds no state.
 */
package com.sybase.odata.producer.odata;

import org.pellara.core.OProperties;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmSimpleType;
import org.pellara.edm.EdmType;

/**
 * Parses OData V2 URI literals, as in keys, $skiptoken and $filter, into typed properties: 'a''b',
 * 5, 5L, 1.50M, 2.5d, 2.5f, true, null, X'0a' or binary'0a', datetime'..', datetimeoffset'..',
 * guid'..' and time'..'. The type suffixes of numbers are optional.
 */
public final class URLTypeParser {

    private static final URLTypeParser INSTANCE = new URLTypeParser();

    private URLTypeParser() {
    }

    public static URLTypeParser getInstance() {
        return INSTANCE;
    }

    /**
     * @param name the property name
     * @param edmTypeName the primitive type, such as Edm.Int32
     * @param uriLiteral the literal
     * @throws ODataException 30042 when the literal is not one of the type
     */
    public OProperty<?> parseSimple(String name, String edmTypeName, String uriLiteral)
            throws ODataException {
        EdmSimpleType<?> type = EdmType.getSimple(edmTypeName);
        try {
            // The bare word null gives a null value for any type; a quoted 'null' of Edm.String is
            // not matched here and becomes the four-letter text.
            if ("null".equals(uriLiteral)) {
                return OProperties.simple(name, type, null);
            }
            String s = uriLiteral;
            String prefix = null;
            if (type == EdmSimpleType.STRING) {
                prefix = "";
            } else if (type == EdmSimpleType.BINARY) {
                prefix = s.startsWith("X") ? "X" : "binary";
            } else if (type == EdmSimpleType.DATETIME || type == EdmSimpleType.DATETIMEOFFSET
                    || type == EdmSimpleType.GUID || type == EdmSimpleType.TIME) {
                // The prefix is the type name after its first four characters, in lower case, so
                // Edm.DateTime requires datetime'...'.
                prefix = edmTypeName.substring(4).toLowerCase();
            } else if (s.length() > 1 && !s.endsWith("INF")
                    && suffix(type) == Character.toUpperCase(s.charAt(s.length() - 1))) {
                // Only numeric types with a suffix letter reach this step. The letter is matched
                // case-insensitively and dropped, so 2.5d gives 2.5 for Edm.Double and 1.50M gives
                // 1.50 for Edm.Decimal. INF is kept whole because its final F would otherwise be
                // taken as the Edm.Single suffix, and a one-character literal is never cut.
                s = s.substring(0, s.length() - 1);
            }
            if (prefix != null) {
                // A quoted literal, where '' stands for a quote
                if (!s.startsWith(prefix + "'") || !s.endsWith("'")
                        || s.length() < prefix.length() + 2) {
                    // The length test rejects a lone quote, which both starts and ends with the
                    // quote.
                    throw new IllegalArgumentException();
                }
                s = s.substring(prefix.length() + 1, s.length() - 1).replace("''", "'");
            }
            if (type == EdmSimpleType.BINARY) {
                // Each pair of hex digits makes one byte, so X'0aff' gives two bytes. The loop
                // ignores an odd trailing digit, and the check below then rejects it.
                byte[] bytes = new byte[s.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
                }
                if (s.length() % 2 != 0) {
                    throw new IllegalArgumentException();
                }
                return OProperties.simple(name, type, bytes);
            }
            return OProperties.simple(name, type, s);
        } catch (IllegalArgumentException e) {
            throw new ODataException(30042, edmTypeName, uriLiteral);
        }
    }

    /**
     * Returns the optional suffix letter of a numeric type, or 0.
     */
    private static char suffix(EdmSimpleType<?> type) {
        return type == EdmSimpleType.INT64 ? 'L' : type == EdmSimpleType.DECIMAL ? 'M'
                : type == EdmSimpleType.DOUBLE ? 'D' : type == EdmSimpleType.SINGLE ? 'F' : 0;
    }
}
