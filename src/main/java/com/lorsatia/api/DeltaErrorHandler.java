package com.lorsatia.api;

/**
 * Receives the warnings and errors of a comparison.
 */
public interface DeltaErrorHandler {

  void onWarning(CodedException warning) throws CodedException;

  void onError(CodedException error) throws CodedException;

  void onFatalError(CodedException fatalError) throws CodedException;

  /**
   * Reports an exception that ends the comparison.
   */
  default void report(CodedException e) throws CodedException {
    // By default every reported exception counts as fatal; implementations may override this.
    onFatalError(e);
  }
}
