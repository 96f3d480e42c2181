/*
 * Opens a named configuration or model stream, first as a servlet resource when a context was
 * given, then as a plain file. Instances come only from the two newContext factories, and the
 * context is fixed for the object's life. The caller owns and must close each returned stream.
 */
package com.sybase.odata.producer.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * Opens configuration and model files: from the file system, or through a servlet context with
 * the file system as fallback.
 */
public class InputContext {
    /** The servlet context, or null. */
    private final ServletContext servletContext;

    private InputContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /** @return a context that reads the file system */
    public static InputContext newContext() {
        return new InputContext(null);
    }

    /** @return a context that reads the servlet context's resources, then the file system */
    public static InputContext newContext(ServletContext context) {
        return new InputContext(context);
    }

    /**
     * @param path a resource or file path
     * @return the opened stream, or null when it is not found
     */
    public InputStream getResourceAsStream(String path) {
        if (servletContext != null) {
            try {
                InputStream in = servletContext.getResourceAsStream(path);
                if (in != null) {
                    return in;
                }
            } catch (RuntimeException e) {
                // not a resource path; try the file system
            }
        }
        // Reached when there is no servlet context, when it has no such resource, or when its
        // lookup threw. A directory or missing file yields null, as does a file that cannot be
        // opened after the isFile check.
        File f = new File(path);
        try {
            return f.isFile() ? new FileInputStream(f) : null;
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
