package com.lorsatia.pipe.filters.dx2.wbw;

/**
 * A buffered punctuation element of a v2 delta.
 */
public class DeltaPunctuationElement extends WordByWordElement {

  @Override
  public String getLocalName() {
    return "punctuation";
  }
}
