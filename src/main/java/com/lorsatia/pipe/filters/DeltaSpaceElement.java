package com.lorsatia.pipe.filters;

import org.xml.sax.Attributes;
import org.xml.sax.XMLFilter;

/**
 * A buffered space element of a v1 delta.
 */
class DeltaSpaceElement extends DeltaElement {

  DeltaSpaceElement(XMLFilter owner, byte type, Attributes attributes) {
    super(owner, type, attributes);
  }

  /**
   * The v1 filter tests for this class to keep spaces inside change runs.
   */
  String getLocalName() {
    return "space";
  }
}
