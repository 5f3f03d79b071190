/*
 * Collects the text of consecutive characters events into one buffer and passes it on as a single
 * bufferedCharacters call before the next prefix mapping, element start or end, ignorable
 * whitespace, processing instruction or comment event, so text split over several SAX calls
 * arrives whole. Each of those handlers flushes first, so the text keeps its place before that
 * event.
 */
package com.lorsatia.pipe.filters;

import com.lorsatia.pipe.AncestorXMLFilter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class extends an XMLFilter so that split PCData events are collected and
 * passed on as a single call to bufferedCharacters(..) before the next prefix
 * mapping, start element, end element, ignorable whitespace, processing instruction
 * or comment event.
 */
public class PCDataConcatenatingInfilter extends AncestorXMLFilter {

  /**
   * Text seen since the last flush; empty between flushes.
   */
  private StringBuilder pendingText = new StringBuilder();

  public PCDataConcatenatingInfilter() {
  }
  
  /**
   * Final, so subclasses get text only through bufferedCharacters; nothing is forwarded here.
   */
  public final void characters(char ch[], int start, int length) throws SAXException {
    pendingText.append(ch, start, length);    
  }
  
  private void flushCharacters() throws SAXException {
    // No empty characters event is sent when nothing was collected.
    if (pendingText.length() > 0) {
      String chars = pendingText.toString();
      // Replaced before the hand-off, so text appended during the call starts a new run.
      pendingText = new StringBuilder();
      bufferedCharacters(chars.toCharArray(), 0, chars.length());
    }      
  }
  
  /**
   * Called once per flushed run; by default forwards it unchanged.
   */
  public void bufferedCharacters(char ch[], int start, int length) throws SAXException {
      super.characters(ch, start, length);
  }
  
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    flushCharacters();
    super.startPrefixMapping(prefix, uri);
  }
         
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    flushCharacters();
    super.startElement(uri, localName, qName, atts);
  }
  
  public void endElement(String uri, String localName, String qName) throws SAXException {
    flushCharacters();
    super.endElement(uri, localName, qName);
  }
  
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    flushCharacters();
    super.ignorableWhitespace(ch, start, length);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    flushCharacters();
    super.processingInstruction(target, data);
  }

  public void comment(char[] ch, int start, int length) throws SAXException {
    flushCharacters();
    super.comment(ch, start, length);
  }
}
