/*
 * Checked base exception that the package's detailed exceptions extend; each of its four
 * constructors passes message and cause straight to Exception.
 */
package com.lorsatia.support;

/**
 * Base exception for processing failures.
 */

public class ProcessingException
  extends Exception {

  public ProcessingException() {
    super();
  }


  public ProcessingException(String description) {
    super(description);
  }


  public ProcessingException(Throwable exc) {
    super(exc);
  }


  public ProcessingException(String description, Throwable exc) {
    super(description, exc);
  }


  private static final long serialVersionUID = 1L;


  /**
   * Public, static and non-final, so any code may change it at run time and the change is seen
   * everywhere.
   */
  public static boolean verbose = false;

}
