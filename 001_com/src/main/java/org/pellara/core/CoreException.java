package org.pellara.core;

/**
 * An unchecked failure of the OData library. Code {@link #UNKNOWN_MEMBER} (1) marks a request body
 * that names a property or link its entity type does not have.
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
