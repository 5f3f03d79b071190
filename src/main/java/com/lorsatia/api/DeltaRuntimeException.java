/*
 * Carries a message, a cause or both in an unchecked exception, passing each to the
 * RuntimeException constructor of the same shape.
 */
package com.lorsatia.api;

/**
 * Unchecked exception of the library.
 */
public class DeltaRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public DeltaRuntimeException(String message) {
    super(message);
  }

  public DeltaRuntimeException(Throwable cause) {
    super(cause);
  }

  public DeltaRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
