package com.lorsatia.pipe.filters;

import com.lorsatia.pipe.LexicalXMLFilterImpl;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX filter that strips the well-formed-delta, warning and attribute-wrapper namespaces from the
 * stream: their prefix mappings, elements, attributes and the text directly inside their elements.
 */
public final class CleanHouse extends LexicalXMLFilterImpl {

  private final static String wellFormedNsUri = "http://www.lorsatia.com/ns/well-formed-delta-v1";
  private final static String warningNsUri =
      "http://www.lorsatia.com/ns/warning-for-2-way-merge";
  private final static String lorsatiaNsUri = "http://www.lorsatia.com/ns";
  
  private final static String nonNamespacedAttrNsUri = "http://www.lorsatia.com/ns/non-namespaced-attribute";
  private final static String dxaPrefix = "dxa";
  private final static String xmlNamespacedAttrNsUri = "http://www.lorsatia.com/ns/xml-namespaced-attribute";
  private final static String dxxPrefix = "dxx";
  
  private final static String lorsatiaPrefix = "lorsatia";
  private final static String dxwarn2Prefix = "dxwarn2";
  
  /**
   * One entry per open element: true when text directly inside it is forwarded, false inside a
   * stripped element. characters() peeks it, so text outside any element would throw
   * EmptyStackException.
   */
  protected Stack<Boolean> charStack = new Stack<Boolean>();

  public CleanHouse() {
    super();
  }

  /**
   * If namespace uri is one of the delta related ones, return immediately. Otherwise, pass on.
   */
  @Override
  public void startPrefixMapping(String prefix, String namespaceUri) throws SAXException {
    // Uses startsWith, so any URI that extends one of these four is also dropped, while
    // startElement matches them exactly.
    boolean dontPassOn =
        namespaceUri.startsWith(wellFormedNsUri) || namespaceUri.startsWith(warningNsUri) ||
            namespaceUri.startsWith(nonNamespacedAttrNsUri) || namespaceUri.startsWith(xmlNamespacedAttrNsUri);
    if (!dontPassOn) {
      super.startPrefixMapping(prefix, namespaceUri);
    }
  }

  /**
   * If the prefix is one of the delta related ones, return immediately. Otherwise, pass on.
   */
  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    // Matches by prefix name, not URI: a user mapping bound to one of these four prefixes has its
    // end event dropped even though its start was passed on.
    boolean dontPassOn = prefix.equals(lorsatiaPrefix) ||
                         prefix.equals(dxwarn2Prefix) ||
                         prefix.equals(dxaPrefix) ||
                         prefix.equals(dxxPrefix);
    if (!dontPassOn) {
      super.endPrefixMapping(prefix);
    }
  }

  /**
   * Start element. If its namespace uri is one of the delta related namespaces, push a false value onto the charStack.
   */
  @Override
  public void startElement(String namespaceUri, String localName, String qName, Attributes attributes)
      throws SAXException {
    if (namespaceUri.equals(wellFormedNsUri) || 
        namespaceUri.equals(warningNsUri) ||
        namespaceUri.equals(nonNamespacedAttrNsUri) || 
        namespaceUri.equals(xmlNamespacedAttrNsUri)) {
      // The element is swallowed but still gets a stack entry so endElement's pop stays balanced.
      charStack.push(new Boolean(false));
    } else {
      // Any other element, in the lorsatia base namespace too, loses the delta attributes, whose
      // prefix mappings are dropped.
      charStack.push(new Boolean(true));
      AttributesImpl resultAtt = new AttributesImpl(attributes);
      // remove any namespace declaration attribs and any attribs with namespace uri of one of these
      for (int i = attributes.getLength() - 1; i >= 0; i--) {
        String qNameAtt = attributes.getQName(i);
        String attNS = attributes.getURI(i);
        // Only prefixed declarations are matched; a plain "xmlns" default declaration is kept.
        if (qNameAtt.startsWith("xmlns:")) {
          resultAtt.removeAttribute(i);
        } else {
          if (attNS.equals(wellFormedNsUri) || attNS.equals(warningNsUri) ||
              attNS.equals(nonNamespacedAttrNsUri) || attNS.equals(xmlNamespacedAttrNsUri)) {
            resultAtt.removeAttribute(i);
          }
        }
      }
      super.startElement(namespaceUri, localName, qName, resultAtt);
    }
  }

  /**
   * End element. If its namespace uri is one of the delta related namespaces, pop the charStack and return immediately.
   */
  @Override
  public void endElement(String namespaceUri, String localName, String qName) throws SAXException {
    if (namespaceUri.equals(wellFormedNsUri) || namespaceUri.equals(warningNsUri) ||
        namespaceUri.equals(nonNamespacedAttrNsUri) || namespaceUri.equals(xmlNamespacedAttrNsUri)) {
      charStack.pop();
    } else {
      charStack.pop();
      super.endElement(namespaceUri, localName, qName);
    }
  }

  /**
   * Characters. If the charStack returns true (which means it was a 'good' one), print chars.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (charStack.peek().booleanValue()) {
      super.characters(ch, start, length);
    }
  }

}
