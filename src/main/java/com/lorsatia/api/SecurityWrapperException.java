package com.lorsatia.api;

/**
 * A security failure met while checking the licence. It is reported with error code 12.
 */
public class SecurityWrapperException extends CodedException {

  private static final long serialVersionUID = 1L;
  private final static int errorCode = 12;

  public SecurityWrapperException(SecurityException cause) {
    // The SecurityException gives the message and is also passed on as the cause; a null cause
    // throws NullPointerException.
    super(cause.getMessage(), cause, errorCode, ErrorCategory.GENERAL);
  }
}
