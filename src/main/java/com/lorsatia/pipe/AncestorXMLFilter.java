package com.lorsatia.pipe;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A filter (with lexical events) that keeps the stack of open elements with their attributes, so that subclasses can
 * look up the ancestors of the current event, and write events of their own downstream.
 */
public class AncestorXMLFilter extends LexicalXMLFilterImpl {

  /**
   * The innermost open element is last. It is pushed on start and popped on end.
   */
  private final List<Ancestor> ancestors = new ArrayList<Ancestor>();

  private static final class Ancestor {
    final String uri;
    final String localName;
    final Attributes attributes;

    Ancestor(String uri, String localName, Attributes attributes) {
      this.uri = uri;
      this.localName = localName;
      // The attributes are copied because a SAX parser may reuse the Attributes object once
      // startElement returns.
      this.attributes = new AttributesImpl(attributes);
    }
  }

  @Override
  public void startDocument() throws SAXException {
    // Cleared so that a filter reused after an aborted parse does not start with stale ancestors.
    ancestors.clear();
    super.startDocument();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // The element is on the stack before its start goes downstream, and off it before its end
    // does.
    pushAncestorStack(uri, localName, qName, atts);
    super.startElement(uri, localName, qName, atts);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    popAncestorStack(uri, localName, qName);
    super.endElement(uri, localName, qName);
  }

  /**
   * Records an open element without passing it on.
   */
  protected void pushAncestorStack(String uri, String localName, String qName, Attributes atts) {
    ancestors.add(new Ancestor(uri, localName, atts));
  }

  /**
   * Forgets the innermost open element without passing its end on.
   */
  protected void popAncestorStack(String uri, String localName, String qName) {
    // The names are not checked. An end with nothing open throws IndexOutOfBoundsException.
    ancestors.remove(ancestors.size() - 1);
  }

  /**
   * The value of an attribute on the innermost open element that has it.
   * @param depth how many of the innermost elements to look at, or -1 for all
   * @return the value, or null when none of them has the attribute
   */
  protected String getClosestAttributeValueFromAnyAncestor(String nsUri, String localName, int depth) {
    // depth counts from the innermost element. With five open and depth 2, indexes 4 and 3 are
    // searched. Depth 0 searches none, and a depth above the size searches all.
    int last = depth < 0 ? 0 : Math.max(0, ancestors.size() - depth);
    for (int i = ancestors.size() - 1; i >= last; i--) {
      String value = ancestors.get(i).attributes.getValue(nsUri, localName);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * Whether one of the innermost open elements has the given name.
   * @param depth how many of the innermost elements to look at, or -1 for all
   */
  protected boolean hasAncestor(String nsUri, String localName, int depth) {
    int last = depth < 0 ? 0 : Math.max(0, ancestors.size() - depth);
    for (int i = ancestors.size() - 1; i >= last; i--) {
      Ancestor a = ancestors.get(i);
      if (a.uri.equals(nsUri) && a.localName.equals(localName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes an element start downstream, outside the ancestor stack.
   */
  protected void outputStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // These output methods skip the push and pop, so events a subclass writes never change the
    // ancestors it looks up.
    super.startElement(uri, localName, qName, atts);
  }

  protected void outputEndElement(String uri, String localName, String qName) throws SAXException {
    super.endElement(uri, localName, qName);
  }

  protected void outputCharacters(char[] ch, int start, int length) throws SAXException {
    super.characters(ch, start, length);
  }
}
