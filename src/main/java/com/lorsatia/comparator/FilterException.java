package com.lorsatia.comparator;

import com.lorsatia.core.XmlBaseException;

/**
 * Thrown by {@link NodeDiffEngine} when a stage of the pipeline failed while it ran.
 */
public class FilterException extends XmlBaseException {

  public FilterException(String message, Throwable cause) {
    // The engine chooses this when the deepest cause is a TransformerException.
    super(message, cause);
  }
}
