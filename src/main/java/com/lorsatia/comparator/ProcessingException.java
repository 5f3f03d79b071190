package com.lorsatia.comparator;

import com.lorsatia.core.XmlBaseException;

/**
 * Thrown by {@link NodeDiffEngine} when the comparison itself failed.
 */
public class ProcessingException extends XmlBaseException {

  public ProcessingException(String message, Throwable cause) {
    // The engine falls back to this when the deepest cause matches none of the other kinds.
    super(message, cause);
  }
}
