package org.pellara.producer.exceptions;

/**
 * An unchecked OData error with its message number, text and language, as the error writers
 * write it.
 */
public class ODataException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final int code;
  private final String lang;

  /**
   * @param code the message number, written as the error code
   * @param lang the language of the message, e.g. "en-US"
   */
  public ODataException(int code, String message, String lang) {
    super(message);
    this.code = code;
    this.lang = lang;
  }

  public int getCode() {
    return code;
  }

  public String getLang() {
    return lang;
  }
}
