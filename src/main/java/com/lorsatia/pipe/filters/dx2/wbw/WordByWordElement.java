/*
 * Holds one buffered word, punctuation or space item: its delta and three text slots (A, B and
 * unchanged), which the buffering filter fills from character events and picks from by delta on
 * output. Subclasses supply getLocalName, which becomes the output element name.
 */
package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.filters.dx2.Delta;

public abstract class WordByWordElement {
  private Delta delta;
  private String aValue, bValue, unchangedValue;
  
  /**
   * The delta stays null until setDelta is called.
   */
  public WordByWordElement() {
  }
  
  public WordByWordElement(Delta delta) {
    this.delta = delta;
  }
  
  public Delta getDelta() {
    return delta;
  }

  public void setDelta(Delta delta) {
    this.delta = delta;
  }

  public String getBValue() {
    return bValue;
  }

  public void setBValue(String value) {
    bValue = value;
  }

  public String getAValue() {
    return aValue;
  }

  public void setAValue(String value) {
    aValue = value;
  }
  
  public String getUnchangedValue() {
    return unchangedValue;
  }

  public void setUnchangedValue(String value) {
    unchangedValue = value;
  }

  public abstract String getLocalName();
}
