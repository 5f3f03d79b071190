/*
 * Four fixed instances stand for the delta markers (unchanged, modified, A only and B only), each
 * holding the attribute text for its marker. getDeltaFromValue maps a parsed attribute string back
 * to the matching instance, so callers can compare deltas with ==. getAttributes builds the SAX
 * attribute set that writes the marker back out.
 */
package com.lorsatia.pipe.filters.dx2;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class Delta {
  
  public static final Delta DELTA_UNCHANGED = new Delta("A=B");
  public static final Delta DELTA_MODIFY = new Delta("A!=B");
  public static final Delta DELTA_A = new Delta("A");
  public static final Delta DELTA_B = new Delta("B");
  
  public static final String LORSATIA_NS = "http://www.lorsatia.com/ns/well-formed-delta-v1";
  public static final String DELTA_LOCALNAME = "deltaV2";

  private final String value;
  
  /**
   * The constructor is private, so these four constants are the only instances and identity
   * comparison is reliable.
   */
  private Delta(String value) {
    this.value = value;
  }
  
  /**
   * Any string other than the four marker values throws IllegalArgumentException.
   */
  public static Delta getDeltaFromValue(String value) {
    if (value.equals(DELTA_UNCHANGED.value)) {
      return DELTA_UNCHANGED;
    }
    else if (value.equals(DELTA_MODIFY.value)) {
      return DELTA_MODIFY;
    }
    else if (value.equals(DELTA_B.value)) {
      return DELTA_B;
    }
    else if (value.equals(DELTA_A.value)) {
      return DELTA_A;
    }
    else {
      throw new IllegalArgumentException("Supplied Delta value is invalid");
    }
  }
  
  /**
   * Each call builds a new attribute set holding one CDATA delta attribute in LORSATIA_NS.
   */
  public Attributes getAttributes() {
    AttributesImpl attributes = new AttributesImpl();
    // The prefix "lorsatia" is hard-coded in the qualified name, so output assumes that prefix is
    // bound to LORSATIA_NS.
    attributes.addAttribute(LORSATIA_NS, DELTA_LOCALNAME, "lorsatia:" + DELTA_LOCALNAME, "CDATA", value);
    return attributes;
  }
  
  @Override
  public String toString() {
    return value;
  }

}
