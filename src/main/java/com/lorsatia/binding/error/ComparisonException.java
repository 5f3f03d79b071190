package com.lorsatia.binding.error;

/**
 * A comparison run by a pipeline job has failed.
 */
public class ComparisonException extends Exception {

  public ComparisonException(String message, Throwable cause) {
    // This exception is checked, so callers of compare must catch or declare it.
    super(message, cause);
  }
}
