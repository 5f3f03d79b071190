/*
 * Checked exception outside the ProcessingException family; callers give their own message or fall
 * back to one shared default.
 */
package com.lorsatia.support;

/**
 * Exception thrown when no result is available.
 */


public class EmptyResultException
  extends Exception {

  public EmptyResultException(String msg) {
    super(msg);
  }


  public EmptyResultException() {
    super(defaultMessage);
  }


  private static final long serialVersionUID = 1L;


  private static final String defaultMessage = new StringDecoder(new long[]{}).toString();

}
