package com.lorsatia.pipe.filters;

import org.xml.sax.Attributes;
import org.xml.sax.XMLFilter;

/**
 * A buffered word element of a v1 delta.
 */
class DeltaWordElement extends DeltaElement {

  DeltaWordElement(XMLFilter owner, byte type, Attributes attributes) {
    super(owner, type, attributes);
  }

  /**
   * The same name for every delta type of a word element.
   */
  String getLocalName() {
    return "word";
  }
}
