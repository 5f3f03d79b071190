package com.lorsatia.api;

/**
 * Root of the library's checked exceptions: a message and/or a cause.
 * The static switches are read and toggled by the library's own classes.
 */
public class ChainedException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * These static switches are shared by every instance and thread, so setting one affects the
   * whole library.
   */
  public static boolean active;

  public static boolean verbose;

  public static boolean flag;

  public ChainedException(String message) {
    super(message);
  }

  public ChainedException(Throwable cause) {
    super(cause);
  }

  public ChainedException(String message, Throwable cause) {
    super(message, cause);
  }
}
