package com.lorsatia.api;

/**
 * A licence entry whose value is not accepted. It is reported with error code 15.
 */
public class NamedValueFailureException extends CategorizedException {

  private static final long serialVersionUID = 1L;
  private final static int errorCode = 15;

  public NamedValueFailureException(String name, String value) {
    // Both parts are concatenated as they are, so a null name or value prints as "null".
    super("Licence entry " + name + " has a value that is not accepted: " + value, errorCode, ErrorCategory.GENERAL);
  }
}
