/*
 * Reads the whole request body at once and wraps it as a property of the named primitive type:
 * binary types take the raw bytes, and all other types take the decoded text. Read failures map to
 * 30068 and rejected values to 30042.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.util.RequestWrapper;

import java.io.IOException;
import java.io.StringWriter;

import org.pellara.core.OProperties;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmSimpleType;
import org.pellara.edm.EdmType;

/**
 * Parses the raw body of a $value request into a typed property: the bytes for Edm.Binary,
 * otherwise the text in the request charset, read as the type's plain text form.
 */
public final class ValueParser {

    private static final ValueParser INSTANCE = new ValueParser();

    private ValueParser() {
    }

    public static ValueParser getInstance() {
        return INSTANCE;
    }

    /**
     * @throws ODataException 30068 when the body can't be read, 30042 when it is not a value of
     *         the type
     */
    public OProperty parseSimple(String name, String edmTypeName, RequestWrapper content)
            throws ODataException {
        EdmSimpleType<?> type = EdmType.getSimple(edmTypeName);
        // Stays null until the text has been read, so a 30042 raised on the binary path reports a
        // null literal.
        String text = null;
        try {
            if (type == EdmSimpleType.BINARY) {
                return OProperties.simple(name, type, content.getInputStream().readAllBytes());
            }
            StringWriter sw = new StringWriter();
            // The reader's decoding decides how the bytes become text, and the whole body is held
            // in memory.
            content.getReader().transferTo(sw);
            text = sw.toString();
            return OProperties.simple(name, type, text);
        } catch (IOException e) {
            throw new ODataException(30068);
        } catch (IllegalArgumentException e) {
            throw new ODataException(30042, edmTypeName, text);
        }
    }
}
