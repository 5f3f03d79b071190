package com.lorsatia.pipe.filters;

import org.xml.sax.Attributes;
import org.xml.sax.XMLFilter;
import org.xml.sax.helpers.AttributesImpl;

/**
 * One buffered word, space or punctuation element of a v1 delta: its delta type, its
 * attributes and its old, new and unchanged text.
 */
abstract class DeltaElement {

  private final byte type;
  private final Attributes attributes;
  private String oldValue;
  private String newValue;
  private String unchangedValue;

  /**
   * @param owner the filter that buffers the element
   * @param type the delta type, as the owner numbers it
   * @param attributes the element's attributes
   */
  DeltaElement(XMLFilter owner, byte type, Attributes attributes) {
    this.type = type;
    // Copied because a SAX parser may reuse the Attributes object once startElement returns, and
    // the buffered element must outlive that call.
    this.attributes = new AttributesImpl(attributes);
  }

  byte getType() {
    return type;
  }

  /**
   * @return a copy of the element's attributes, free to change
   */
  AttributesImpl getAttributes() {
    // A fresh copy on each call, so a caller's changes never reach the buffered attributes.
    return new AttributesImpl(attributes);
  }

  String getOldValue() {
    return oldValue;
  }

  void setOldValue(String value) {
    oldValue = value;
  }

  String getNewValue() {
    return newValue;
  }

  void setNewValue(String value) {
    newValue = value;
  }

  String getUnchangedValue() {
    return unchangedValue;
  }

  void setUnchangedValue(String value) {
    unchangedValue = value;
  }

  /**
   * Local name of the element this one is written back as.
   */
  abstract String getLocalName();
}
