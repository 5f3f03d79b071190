/*
 * Checked exception with a fixed message; WordBufferingFilter wraps it in a SAXException when an
 * element declares changes-only content.
 */
package com.lorsatia.pipe.filters.dx2.wbw;

public class IllegalDeltaTypeException extends Exception {

  private static final long serialVersionUID = 1L;
  private static final String MESSAGE = "Word by word comparison does not support changes-only deltas.";

  public IllegalDeltaTypeException() {
    super(MESSAGE);
  }
}
