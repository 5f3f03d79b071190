package com.lorsatia.api;

/**
 * A feature or property name, or a value for it, that the comparator does not support.
 */
public class UnknownFeatureException extends CodedException {

  private static final long serialVersionUID = 1L;

  public UnknownFeatureException(String message) {
    // These constructors pass no error code or category, unlike the licence exceptions.
    super(message);
  }

  public UnknownFeatureException(Throwable cause) {
    super(cause);
  }
}
