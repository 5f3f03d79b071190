package com.lorsatia.comparator;

import com.lorsatia.core.XmlBaseException;

/**
 * Thrown by {@link NodeDiffEngine} when an input document can't be read.
 */
public class InputException extends XmlBaseException {

  public InputException(String message, Throwable cause) {
    // The engine chooses this when the deepest cause is a SAXParseException or a
    // FileNotFoundException.
    super(message, cause);
  }
}
