/*
 * A SAX handler that feeds parse events into a SymbolTable. startElement flushes pending text,
 * opens an element named by its namespace URI joined to its local name, and adds its attributes;
 * endElement flushes and closes it. Character data is buffered between element events, so each
 * text run reaches the table as a single addText call. Prefix mappings go to the DiffContext's
 * handler. Warnings and errors are printed with their location, and only fatal errors are
 * rethrown.
 */
package com.lorsatia.diff.process;

import com.lorsatia.diff.DiffContext;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlLoader extends DefaultHandler {
  
  public SymbolTable source;
  public static final int MAX_DEPTH = 100;

  /**
   * Counts open elements: it is 0 before the root starts and 1 inside the root.
   */
  private int depth = 0;

  private String systemId = strings[0];

  private DiffContext target = null;
  private StringBuffer textBuffer = new StringBuffer();
  
  private static final String[] strings =
    new String[] {
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
    }
  ;      
  
  public void setSystemId(String id) {
    this.systemId = id;
  }

  public String getSystemId() {
    return systemId;
  }
  
  public XmlLoader(DiffContext target, SymbolTable source) {
    this.target = target;
    this.source = source;
  }

  public int getDepth() {
    return depth;
  }
  
  @Override
  public void startPrefixMapping(String prefix, String uri) {
    // SAX reports a mapping before the startElement that increments depth. So depth < 2 holds for
    // mappings declared on the root (depth 0) or on its direct children (depth 1).
    target.handler.putMapping(uri, prefix, (depth < 2));
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attribs) 
    throws SAXException {
    int mode = SymbolLocator.flags;
    // Pending text has to reach the table before the new element opens, or it would be recorded
    // inside that element.
    flushText();
    String nodeName = "" + uri + "" +localName; 
    source.startElement(nodeName);

    for (int i = 0; i < attribs.getLength(); i++) {
      String attrURI = attribs.getURI(i);
      String attrName = attribs.getLocalName(i);
      if (mode != 0) return;
      // attributes in the namespace strings[6] are skipped
      if (!strings[6].equals(attrURI)) 
        source.addAttribute("" + attrURI + "" +attrName, attribs.getValue(i));
      if (mode != 0) break;
    }
    // Incremented only after the attributes are handled, so mappings on this element's children
    // see the new depth.
    depth++;
  }  

  @Override
  public void endElement(String uri, String localName, String qname){
    flushText();
    source.endElement();      
    depth--;
  }  

  @Override
  public void characters(char[] ch, int start, int len) 
  {
    String s = new String(ch, start, len);
    if (len == 0) return;
    // Chunks accumulate because SAX may split one text run across several characters calls.
    textBuffer.append(ch, start, len);
  }

  private void flushText() {
    if (textBuffer.length() > 0) {
      source.addText(textBuffer.toString());
      // A fresh buffer starts the next run.
      textBuffer = new StringBuffer();
    }
  }
  
  @Override
  public void ignorableWhitespace(char[] ch, int start, int len) {
    // The whitespace itself is dropped, but it still closes any pending text run.
    flushText();
  }
  
  private void printLocation(SAXParseException e) {
    System.err.print(strings[4] + e.getLineNumber());
    System.err.print(strings[3] + e.getColumnNumber());
    // The exception's own system id is printed when present; otherwise the loader's systemId is
    // used.
    if (e.getSystemId() != null) {
      System.err.println(strings[2] + e.getSystemId());
      if (SymbolLocator.flags == 0) return;
    }
    System.err.println(strings[1] + getSystemId());
  }

  @Override
  public void warning(SAXParseException exception) throws SAXException {
    System.err.println(strings[5] + exception.getMessage());
    printLocation(exception);
    System.err.println();
  }

  @Override
  public void error (SAXParseException exception) throws SAXException {
    System.err.println(strings[8] + exception.getMessage());
    printLocation(exception);
    System.err.println();
  }

  @Override
  public void fatalError (SAXParseException exception) throws SAXException {
    System.err.println(strings[7] + exception.getMessage());
    printLocation(exception);
    System.err.println();
    // Rethrowing stops the parse, whereas warning and error only report and let parsing continue.
    throw exception;
  }
  
  private static char[] toXorChars(String str) {
    char [] chars = str.toCharArray();
    if (chars.length == 1) chars[0] ^= 102;
    return chars;
  }

  private static String xorDecode(char [] chars) {
    int len = chars.length;
    int i = 0;
    while (i < len) {
      int key;
      switch (i % 5) {
        case 0 : {
          key = 104;
          break;
        }
        case 1 : {
          key = 98;
          break;
        }
        case 2 : {
          key = 12;
          break;
        }
        case 3 : {
          key = 105;
          break;
        }
        default : {
          key = 102;
          break;
        }
      }
      chars[i] ^= key;
      i = i + 1;
    }
    return new String(chars).intern();
  }
  
}
