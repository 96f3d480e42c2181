/*
 * Turns OSDL text into a model by building a lexer over the reader and running the parser over it
 * in one pass. The stream variant decodes the bytes as UTF-8 and is responsible for closing the
 * stream.
 */
package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.model.Model;
import com.sybase.odata.producer.util.ConfigException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Builds a model from OSDL text.
 */
public class OSDLModelBuilder {

    private OSDLModelBuilder() {
    }

    /**
     * Builds a model from an OSDL file read as UTF-8, and closes the stream.
     *
     * @param in       the file's content
     * @param filename the name used in error messages
     * @return the model
     * @throws ConfigException if the text cannot be read or is not valid OSDL
     */
    public static Model buildModel(InputStream in, String filename) throws ConfigException {
        try {
            return buildModel(new InputStreamReader(in, StandardCharsets.UTF_8), filename);
        } finally {
            try {
                // Closing runs even when parsing throws. A failure to close is dropped, so it
                // never replaces the model or a ConfigException already thrown.
                in.close();
            } catch (IOException e) {
                // the model is read, or its error is already on its way
            }
        }
    }

    /**
     * Builds a model from OSDL text.
     *
     * @param reader   the text
     * @param filename the name used in error messages; "ModelString" gives messages that name no file
     * @return the model
     * @throws ConfigException if the text cannot be read or is not valid OSDL
     */
    public static Model buildModel(Reader reader, String filename) throws ConfigException {
        // The reader is not closed here; closing it stays the caller's duty.
        return new OSDLParser(new OSDLLexer(filename, reader)).parse();
    }
}
