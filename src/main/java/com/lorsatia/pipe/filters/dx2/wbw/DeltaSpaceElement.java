package com.lorsatia.pipe.filters.dx2.wbw;

/**
 * A buffered space element of a v2 delta.
 */
public class DeltaSpaceElement extends WordByWordElement {

  @Override
  public String getLocalName() {
    return "space";
  }
}
