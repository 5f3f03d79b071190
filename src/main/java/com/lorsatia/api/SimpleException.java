package com.lorsatia.api;

/**
 * An exception with a message in the default category.
 * 
 */
public class SimpleException extends CategorizedException {

  private final static long serialVersionUID = 1;
  private final static int errorCode = 9;

  public SimpleException( String message) {
    super(message, errorCode, ErrorCategory.DEFAULT);
  }
}
