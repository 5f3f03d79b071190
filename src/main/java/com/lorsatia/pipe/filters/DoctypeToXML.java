package com.lorsatia.pipe.filters;

import com.lorsatia.pipe.LexicalXMLFilterImpl;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 *	<p>This filter enables a doctype declararion to be included as a lorsatia:doctype element near the top of of the document.</p>
 * @deprecated
 */
@Deprecated
public class DoctypeToXML extends LexicalXMLFilterImpl {

  private final static String wellFormedNsUri = "http://www.lorsatia.com/ns/well-formed-delta-v1";
  private final static String lorsatiaPrefix = "lorsatia";
  private final static String doctypeLocalName = "doctype";
  private final static String doctypeQName = lorsatiaPrefix + ":" + doctypeLocalName;
  // Current state
  private boolean firstElementPending = true;
  private boolean doctypeSeen = false;

  // Held over from startDTD
  private String doctypeName;
  private String publicId;
  private String systemId;

  /**
   * Only these flags are reset; doctype values from an earlier document stay but are emitted only
   * if startDTD fires again.
   */
  private void resetState() {
    firstElementPending = true;
    doctypeSeen = false;
  }

  @Override
  public void startDocument() throws SAXException {
    resetState();
    super.startDocument();
    // Declares the lorsatia prefix up front so the doctype element emitted later has a bound
    // prefix. endDocument ends the mapping.
    super.startPrefixMapping(lorsatiaPrefix, wellFormedNsUri);
  }

  @Override
  public void endDocument() throws SAXException {
    super.endPrefixMapping(lorsatiaPrefix);
    super.endDocument();
  }

  @Override
  public void startElement(String namespaceUri, String localName, String qName, Attributes attributes)
      throws SAXException {
    // The doctype element is emitted as the first child of the first element
    super.startElement(namespaceUri, localName, qName, attributes);
    if (firstElementPending) {
      firstElementPending = false;
      if (doctypeSeen) {
        emitDoctypeElement();
      }
    }
  }

  @Override
  public void startDTD(String name, String newPublicId, String newSystemId) throws SAXException {
    super.startDTD(name, newPublicId, newSystemId);
    doctypeSeen = true;
    this.doctypeName = name;
    this.publicId = newPublicId;
    this.systemId = newSystemId;
  }

  /**
   * Each attribute is added only when its value is non-null, so a doctype with no public id gives
   * an element without publicId.
   */
  private void emitDoctypeElement() throws SAXException {
    AttributesImpl attrImpl = new AttributesImpl();
    if (doctypeName != null) {
      attrImpl.addAttribute("", "name", "name", "CDATA", doctypeName);
    }
    if (publicId != null) {
      attrImpl.addAttribute("", "publicId", "publicId", "CDATA", publicId);
    }
    if (systemId != null) {
      attrImpl.addAttribute("", "systemId", "systemId", "CDATA", systemId);
    }
    super.startElement(wellFormedNsUri, doctypeLocalName, doctypeQName, attrImpl);
    super.endElement(wellFormedNsUri, doctypeLocalName, doctypeQName);
  }
}
