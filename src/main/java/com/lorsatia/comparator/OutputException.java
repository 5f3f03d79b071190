package com.lorsatia.comparator;

import com.lorsatia.core.XmlBaseException;

/**
 * Thrown by {@link NodeDiffEngine} when the result can't be written.
 */
public class OutputException extends XmlBaseException {

  public OutputException(String message, Throwable cause) {
    // The engine chooses this when the deepest cause is an IOException other than
    // FileNotFoundException.
    super(message, cause);
  }
}
