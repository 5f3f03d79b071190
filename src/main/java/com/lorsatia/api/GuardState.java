package com.lorsatia.api;

/**
 * Switch read and toggled by the bindings and the logging sink.
 */
public final class GuardState {

  /**
   * This is a static field, so one value is shared by every user of the class.
   */
  public static boolean flag;

  private GuardState() {
  }
}
