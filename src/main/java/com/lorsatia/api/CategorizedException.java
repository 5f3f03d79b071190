package com.lorsatia.api;

/**
 * A {@link CodedException} that always names its error code and category.
 */
public class CategorizedException extends CodedException {

  private static final long serialVersionUID = 1L;

  public CategorizedException(String message, int code, ErrorCategory category) {
    // Code and category are passed through unchanged; this class adds no state.
    super(message, code, category);
  }
}
