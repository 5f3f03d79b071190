/*
 * Exception that wraps another failure or reports one by message, with no state of its own; its
 * constructors forward to XmlBaseException.
 */
package com.lorsatia.core;

public class WrappedException extends XmlBaseException {
  
  private static final long serialVersionUID = 1L;

  public WrappedException(String message, Throwable cause) {
      super(message, cause);
  }
  
  public WrappedException(String message) {
      super(message);
  }
  
  public WrappedException(Throwable cause) {
      super(cause);
  }
}
