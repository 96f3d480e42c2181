/*
 * Unchecked exception of the OData library that carries an integer error code with its message, so
 * callers can tell failures such as UNKNOWN_MEMBER apart without parsing text.
 */
package org.pellara.core;

/**
 * An unchecked failure of the OData library, with an error code.
 */
public class CoreException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /** A body names a property or navigation property that the entity type lacks. */
  public static final int UNKNOWN_MEMBER = 1;

  private final int errorCode;

  public CoreException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
