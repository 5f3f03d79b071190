/*
 * Runtime counterpart of ProcessingException that need not be declared in throws clauses; its
 * three constructors pass message and cause straight to RuntimeException.
 */
package com.lorsatia.support;

/**
 * Unchecked exception representing a processing failure.
 */

public class UncheckedProcessingException
  extends RuntimeException {

  public UncheckedProcessingException() {
    super();
  }


  public UncheckedProcessingException(String description) {
    super(description);
  }


  public UncheckedProcessingException(String description, Throwable exc) {
    super(description, exc);
  }


  private static final long serialVersionUID = 1L;

}
