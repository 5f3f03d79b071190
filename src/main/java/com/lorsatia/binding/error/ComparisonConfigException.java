package com.lorsatia.binding.error;

/**
 * A comparison has failed because its pipeline is not configured correctly.
 */
public class ComparisonConfigException extends ComparisonException {

  public ComparisonConfigException(String message, Throwable cause) {
    // This is a ComparisonException, so a handler for that type also catches this one.
    super(message, cause);
  }
}
