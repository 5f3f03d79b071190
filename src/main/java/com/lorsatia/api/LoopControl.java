package com.lorsatia.api;

/**
 * Switch read by the line wrapper's loops.
 */
public final class LoopControl {

  /** When set, the line wrapper inverts the resource loop switch before wrapping. */
  public static boolean invert;

  /**
   * There are no instances; only the static switch is used.
   */
  private LoopControl() {
  }
}
