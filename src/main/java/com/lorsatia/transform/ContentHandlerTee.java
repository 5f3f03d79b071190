/*
 * Duplicates one SAX event stream into two consumers. Every ContentHandler callback goes to the
 * first handler and then the second with the same arguments, so both see events in the same order.
 * Lexical callbacks (comments, CDATA, DTD and entity boundaries) reach only the handlers that also
 * implement LexicalHandler; the constructor checks this once and keeps the cast references.
 * Nothing is buffered, so an exception thrown by the first handler stops that event before the
 * second one receives it.
 */
package com.lorsatia.transform;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Forwards SAX content events to two handlers, and lexical events
 * to those of them that are also lexical handlers.
 */
class ContentHandlerTee implements ContentHandler, LexicalHandler {
    private ContentHandler first;
    private ContentHandler second;
    /**
     * Each lexical field is set only when the matching handler is also a LexicalHandler; null
     * means lexical events are not forwarded to that handler.
     */
    private LexicalHandler firstLexical;
    private LexicalHandler secondLexical;
    /**
     * This constructor leaves every field null and cannot be called from outside the class, so
     * callers must use the two-handler constructor, which requires non-null handlers.
     */
    private ContentHandlerTee() {    }

    public ContentHandlerTee(ContentHandler first, ContentHandler second) {
        // Both handlers are checked here because every content callback calls both of them without
        // testing for null.
        if (first==null) {
          throw new IllegalArgumentException(messages[1]); 
        }
        if (second==null) {
          throw new IllegalArgumentException(messages[0]);
        }
        this.first=first;
        this.second=second;
        // The casts are done once here, so each lexical method needs only a null test per event.
        if (first instanceof LexicalHandler) {
            firstLexical = (LexicalHandler)first;
        }
        if (second instanceof LexicalHandler) {
            secondLexical = (LexicalHandler)second;
        }
    }

    /**
     * Both handlers receive the same array reference, start and length.
     */
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        first.characters(ch, start, length);
        second.characters(ch, start, length);
    }

    public void endDocument() throws SAXException {
        first.endDocument();
        second.endDocument();

    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        first.endElement(uri, localName, qName);
        second.endElement(uri, localName, qName);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        first.endPrefixMapping(prefix);
        second.endPrefixMapping(prefix);
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
        first.ignorableWhitespace(ch, start, length);
        second.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data)
            throws SAXException {
        first.processingInstruction(target, data);
        second.processingInstruction(target, data);
    }

    /**
     * Both handlers share the same Locator.
     */
    public void setDocumentLocator(Locator locator) {
        first.setDocumentLocator(locator);
        second.setDocumentLocator(locator);
    }

    public void skippedEntity(String name) throws SAXException {
        first.skippedEntity(name);
        second.skippedEntity(name);
    }

    public void startDocument() throws SAXException {
        first.startDocument();
        second.startDocument();
    }

    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {
        first.startElement(uri, localName, qName, atts);
        second.startElement(uri, localName, qName, atts);
    }

    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
        first.startPrefixMapping(prefix, uri);
        second.startPrefixMapping(prefix, uri);
    }

    /**
     * Unlike content events, each lexical call skips a handler that is not a LexicalHandler, so a
     * plain ContentHandler gets no comments, CDATA or DTD events.
     */
    public void comment(char[] ch, int start, int length) throws SAXException {
        if (firstLexical != null)
            firstLexical.comment(ch, start, length);
        if (secondLexical != null)
            secondLexical.comment(ch, start, length);
    }

    public void endCDATA() throws SAXException {
        if (firstLexical != null)
            firstLexical.endCDATA();
        if (secondLexical != null)
            secondLexical.endCDATA();
    }

    public void endDTD() throws SAXException {
        if (firstLexical != null)
            firstLexical.endDTD();
        if (secondLexical != null)
            secondLexical.endDTD();
    }

    public void endEntity(String name) throws SAXException {
        if (firstLexical != null)
            firstLexical.endEntity(name);
        if (secondLexical != null)
            secondLexical.endEntity(name);
    }

    public void startCDATA() throws SAXException {
        if (firstLexical != null)
            firstLexical.startCDATA();
        if (secondLexical != null)
            secondLexical.startCDATA();
    }

    public void startDTD(String name, String publicId, String systemId)
            throws SAXException {
        if (firstLexical != null)
            firstLexical.startDTD(name, publicId, systemId);
        if (secondLexical != null)
            secondLexical.startDTD(name, publicId, systemId);
    }

    public void startEntity(String name) throws SAXException {
        if (firstLexical != null)
            firstLexical.startEntity(name);
        if (secondLexical != null)
            secondLexical.startEntity(name);
    }



   /**
    * Copies the string into a new char array; when the input has exactly one character, that
    * character is also XORed with 'E' before xorDecode runs.
    */
   private static char[] toChars (String in) {
       char[] buf = in.toCharArray();
       if (buf.length == 1) { buf[0] ^= 'E'; }
       return buf; 
   }

    // Decodes an obfuscated string literal
    private static String xorDecode(char[] buf) {
        for(int i = 0, len = buf.length; i < len; i++) {
           int key;
           // The key cycles through five values by index, so positions 0, 5, 10 and so on use the
           // same key; each character is XORed in place in the array passed in.
           switch (i % 5) {
               case 0: key = 52; break;
               case 1: key = 113; break;
               case 2: key = 89; break;
               case 3: key = 81; break;
               default: key = 69; break;
           }
           buf[i] ^= key;
        }
        // intern returns the pooled instance of the resulting string.
        return new String(buf).intern();
    }


    /**
     * Exception texts for the constructor's null checks: index 1 is used when the first handler is
     * null, and index 0 when the second is null.
     */
    private static final String[] messages =
        { xorDecode(toChars("")),
          xorDecode(toChars("")) };

}
