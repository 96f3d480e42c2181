/*
 * Declares the one-method contract a parser implements, turning a Reader's content into a value of
 * type T.
 */
package org.pellara.format;

import java.io.Reader;

/**
 * Reads one kind of request body in one format. Failures are unchecked; a body naming a member
 * its entity type lacks gives a CoreException with code 1.
 */
public interface FormatParser<T> {

  T parse(Reader reader);
}
