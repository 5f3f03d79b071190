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
    private LexicalHandler firstLexical;
    private LexicalHandler secondLexical;
    private ContentHandlerTee() {    }

    public ContentHandlerTee(ContentHandler first, ContentHandler second) {
        if (first==null) {
          throw new IllegalArgumentException(messages[1]); 
        }
        if (second==null) {
          throw new IllegalArgumentException(messages[0]);
        }
        this.first=first;
        this.second=second;
        if (first instanceof LexicalHandler) {
            firstLexical = (LexicalHandler)first;
        }
        if (second instanceof LexicalHandler) {
            secondLexical = (LexicalHandler)second;
        }
    }

    public void characters(char[] arg0, int arg1, int arg2)
            throws SAXException {
        first.characters(arg0, arg1, arg2);
        second.characters(arg0, arg1, arg2);
    }

    public void endDocument() throws SAXException {
        first.endDocument();
        second.endDocument();

    }

    public void endElement(String arg0, String arg1, String arg2)
            throws SAXException {
        first.endElement(arg0, arg1, arg2);
        second.endElement(arg0, arg1, arg2);
    }

    public void endPrefixMapping(String arg0) throws SAXException {
        first.endPrefixMapping(arg0);
        second.endPrefixMapping(arg0);
    }

    public void ignorableWhitespace(char[] arg0, int arg1, int arg2)
            throws SAXException {
        first.ignorableWhitespace(arg0, arg1, arg2);
        second.ignorableWhitespace(arg0, arg1, arg2);
    }

    public void processingInstruction(String arg0, String arg1)
            throws SAXException {
        first.processingInstruction(arg0, arg1);
        second.processingInstruction(arg0, arg1);
    }

    public void setDocumentLocator(Locator arg0) {
        first.setDocumentLocator(arg0);
        second.setDocumentLocator(arg0);
    }

    public void skippedEntity(String arg0) throws SAXException {
        first.skippedEntity(arg0);
        second.skippedEntity(arg0);
    }

    public void startDocument() throws SAXException {
        first.startDocument();
        second.startDocument();
    }

    public void startElement(String arg0, String arg1, String arg2,
            Attributes arg3) throws SAXException {
        first.startElement(arg0, arg1, arg2, arg3);
        second.startElement(arg0, arg1, arg2, arg3);
    }

    public void startPrefixMapping(String arg0, String arg1)
            throws SAXException {
        first.startPrefixMapping(arg0, arg1);
        second.startPrefixMapping(arg0, arg1);
    }

    public void comment(char[] arg0, int arg1, int arg2) throws SAXException {
        if (firstLexical != null)
            firstLexical.comment(arg0, arg1, arg2);
        if (secondLexical != null)
            secondLexical.comment(arg0, arg1, arg2);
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

    public void endEntity(String arg0) throws SAXException {
        if (firstLexical != null)
            firstLexical.endEntity(arg0);
        if (secondLexical != null)
            secondLexical.endEntity(arg0);
    }

    public void startCDATA() throws SAXException {
        if (firstLexical != null)
            firstLexical.startCDATA();
        if (secondLexical != null)
            secondLexical.startCDATA();
    }

    public void startDTD(String arg0, String arg1, String arg2)
            throws SAXException {
        if (firstLexical != null)
            firstLexical.startDTD(arg0, arg1, arg2);
        if (secondLexical != null)
            secondLexical.startDTD(arg0, arg1, arg2);
    }

    public void startEntity(String arg0) throws SAXException {
        if (firstLexical != null)
            firstLexical.startEntity(arg0);
        if (secondLexical != null)
            secondLexical.startEntity(arg0);
    }



   private static char[] toChars (String in) {
       char[] buf = in.toCharArray();
       if (buf.length == 1) { buf[0] ^= 'E'; }
       return buf; 
   }

    // Decodes an obfuscated string literal
    private static String xorDecode(char[] buf) {
        for(int i = 0, len = buf.length; i < len; i++) {
           int key;
           switch (i % 5) {
               case 0: key = 52; break;
               case 1: key = 113; break;
               case 2: key = 89; break;
               case 3: key = 81; break;
               default: key = 69; break;
           }
           buf[i] ^= key;
        }
        return new String(buf).intern();
    }


    private static final String[] messages =
        { xorDecode(toChars("")),
          xorDecode(toChars("")) };

}
