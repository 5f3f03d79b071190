package com.lorsatia.pipe.filters;

import org.xml.sax.Attributes;
import org.xml.sax.XMLFilter;

/**
 * A buffered punctuation element of a v1 delta.
 */
class DeltaPunctuationElement extends DeltaElement {

  DeltaPunctuationElement(XMLFilter owner, byte type, Attributes attributes) {
    super(owner, type, attributes);
  }

  /**
   * The same name for every delta type of a punctuation element.
   */
  String getLocalName() {
    return "punctuation";
  }
}
