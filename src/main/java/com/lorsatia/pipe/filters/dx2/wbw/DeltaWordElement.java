package com.lorsatia.pipe.filters.dx2.wbw;

/**
 * A buffered word element of a v2 delta.
 */
public class DeltaWordElement extends WordByWordElement {

  @Override
  public String getLocalName() {
    return "word";
  }
}
