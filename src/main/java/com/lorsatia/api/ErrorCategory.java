package com.lorsatia.api;

/**
 * The category of a {@link CodedException}.
 */
public enum ErrorCategory {
  /**
   * The licence, security and tree-mismatch exceptions all report GENERAL.
   */
  DEFAULT, GENERAL, CONFLICT
}
