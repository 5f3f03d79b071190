package com.lorsatia.api;

/**
 * Switches read by the library's factories.
 */
public final class ApiFlags {

  /** When set, the JAXP factory counts the readers it creates. */
  public static boolean enabled;

  /**
   * The private constructor leaves the class as a holder of its static switch.
   */
  private ApiFlags() {
  }
}
