/*
 * Normalizes whitespace in a SAX stream. Character events are buffered in storedChars and flushed
 * whenever any other handled event arrives, so each text run is judged as a whole. Two stacks hold
 * each open element's xml:space preserve state and its mixed-content flag; startElement pushes
 * them, endElement pops them, and a flush reads their tops. Whitespace-only text is dropped unless
 * xml:space is preserve, the element is marked mixed content, or an element declaration has been
 * seen. When normalizeAttValues is set, attribute values are also collapsed and trimmed.
 */
package com.lorsatia.pipe.filters;

import com.lorsatia.pipe.LexicalXMLFilterImpl;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public final class NormalizeSpace extends LexicalXMLFilterImpl {

  private final static String wellFormedNsUri = "http://www.lorsatia.com/ns/well-formed-delta-v1";
  
  private final static String mixedContentAttr = "mixed-content";
  private final static char spaceChar = ' ';
  private final static char[] spaceChars = new char[]{spaceChar};
  
  /**
   * The tops of both stacks describe the innermost open element. startElement and endElement push
   * and pop them together, so they stay the same depth.
   */
  protected Stack<Boolean> xmlSpaceStack = new Stack<Boolean>();
  protected Stack<Boolean> mixedContentStack = new Stack<Boolean>();
  
  protected StringBuffer storedChars = new StringBuffer(); 
  protected boolean normalizeAttValues = false;
  protected boolean dtdPresent = false;
  
  public NormalizeSpace() {
    super();
    whitespace.add(spaceChar);
    whitespace.add('\t');
    whitespace.add('\n');
    whitespace.add('\r');
  }
  
  /**
   * The constructor fills this list. As an instance field initializer it is created before the
   * constructor body runs, even though it is declared after it.
   */
  protected final List<Character> whitespace = new ArrayList<Character>();

  /**
   * Boolean.parseBoolean means only "true", in any case, turns normalization on. Null or any other
   * string turns it off.
   */
  public void setnormalizeAttValues(String normalizeAttValues) {
    this.normalizeAttValues = Boolean.parseBoolean(normalizeAttValues);
  }

  // Replaces each run of whitespace characters with a single space
  private char[] collapseWhitespace(char[] buffer) {
    // Example: "a \t\nb" (5 chars) fills result with "a b" and leaves decrement at 2, so the final
    // array holds 3 chars. decrement counts the skipped whitespace chars, which sets the final
    // length.
    char[] result = new char[buffer.length];
    int up = 0;
    int decrement = 0;
    for (int i = 0; i < buffer.length; i++, up++) {
      if (whitespace.contains(buffer[i])) {
        result[up] = spaceChar;
        // now read past whitespace
        // check we only increment if the next char is white space
        while ((i + 1) < buffer.length && whitespace.contains(buffer[(i + 1)])) {
          i++;
          decrement++;
        }
      } else {
        result[up] = buffer[i];
      }
    }
    char[] resultFinal = new char[buffer.length - decrement];
    System.arraycopy(result, 0, resultFinal, 0, buffer.length - decrement);
    return resultFinal;
  }

  @Override
  public void elementDecl(String name, String model) throws SAXException {
    // Once any element declaration is seen, flushStoredChars keeps whitespace-only text in
    // collapsed form instead of dropping it.
    dtdPresent = true;
    super.elementDecl(name, model);
  }

  @Override
  public void startPrefixMapping(String prefix, String namespaceUri) throws SAXException {
    // Prefix mappings come before their element's startElement, so pending text is flushed here
    // under the parent's settings and ahead of the namespace events.
    if (storedChars.length() > 0) {
      flushStoredChars();
    }
    super.startPrefixMapping(prefix, namespaceUri);
  }

  @Override
  public void startElement(String namespaceUri, String localName, String qName, Attributes attributes)
      throws SAXException {
    if (storedChars.length() > 0) {
      flushStoredChars();
    }
    // xml:space is inherited from the parent, and the root, with an empty stack, starts as not
    // preserving. Any value other than preserve or default keeps the inherited state.
    boolean defaultXMLSpace = false;
    try {
      defaultXMLSpace = xmlSpaceStack.peek().booleanValue();
    } catch (EmptyStackException ese) {
      defaultXMLSpace = false;
    }
    int posWhiteSpace =
        attributes.getIndex("http://www.w3.org/XML/1998/namespace", "space");
    if (posWhiteSpace != -1) {
      String value = attributes.getValue(posWhiteSpace);
      if ("preserve".equals(value)) {
        defaultXMLSpace = true;
      } else {
        if ("default".equals(value)) {
          defaultXMLSpace = false;
        }
      }
    }
    xmlSpaceStack.push(defaultXMLSpace);
    // mixed-content is not inherited. Each element starts at false, and only "true" or "yes", in
    // any case, set it.
    boolean mixedContent = false;
    int posMixedContent =
        attributes.getIndex(wellFormedNsUri, mixedContentAttr);
    if (posMixedContent != -1) {
      String value = attributes.getValue(posMixedContent);
      if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
        mixedContent = true;
      }
    }
    mixedContentStack.push(mixedContent);

    AttributesImpl newAttributes;
    if (normalizeAttValues) {
      newAttributes = new AttributesImpl();
      for (int i = 0; i < attributes.getLength(); i++) {
        // Example: "  a   b " collapses to " a b " and then trims to "a b".
        String currentValue = new String(collapseWhitespace(attributes.getValue(i).toCharArray())).trim();
        newAttributes.addAttribute(attributes.getURI(i), attributes.getLocalName(i), attributes.getQName(i), attributes.getType(i), currentValue);
      }
    } else {
      newAttributes = new AttributesImpl(attributes);
    }
    super.startElement(namespaceUri, localName, qName, newAttributes);
  }

  @Override
  public void endElement(String namespaceUri, String localName, String qName) throws SAXException {
    // Flushing before popping means text inside this element uses its own xml:space and
    // mixed-content settings.
    if (storedChars.length() > 0) {
      flushStoredChars();
    }
    xmlSpaceStack.pop();
    mixedContentStack.pop();

    super.endElement(namespaceUri, localName, qName);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text may arrive in several chunks. Buffering until the next event lets whitespace runs be
    // collapsed across chunk boundaries.
    storedChars.append(ch, start, length);
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    if (storedChars.length() > 0) {
      flushStoredChars();
    }
    boolean isJustWhitespace = false;
    // Outside xml:space preserve, the chunk is forwarded only if trim leaves something, so
    // all-whitespace runs are dropped. Under preserve it is always forwarded.
    if (!xmlSpaceStack.peek().booleanValue()) {
      String tempResult = new String(ch, start, length);
      isJustWhitespace = tempResult.trim().length() > 0;
    } else {
      isJustWhitespace = true;
    }
    if (isJustWhitespace) {
      super.ignorableWhitespace(ch, start, length);
    }
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    if (storedChars.length() > 0) {
      flushStoredChars();
    }
    super.processingInstruction(target, data);
  }

  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
    if (storedChars.length() > 0) {
      flushStoredChars();
    }
    super.comment(ch, start, length);
  }

  @Override
  public void startCDATA() throws SAXException {
    if (storedChars.length() > 0) {
      flushStoredChars();
    }
    super.startCDATA();
  }

  @Override
  public void endCDATA() throws SAXException {
    if (storedChars.length() > 0) {
      flushStoredChars();
    }
    super.endCDATA();
  }

  private void flushStoredChars() throws SAXException {
    boolean keepSpace = false;
    boolean xmlSpacePreserve = xmlSpaceStack.peek().booleanValue();
    keepSpace = dtdPresent || mixedContentStack.peek().booleanValue();

    // Under preserve, the buffered text goes out unchanged, even when it is only whitespace.
    if (xmlSpacePreserve) {
      char[] buffer = new char[storedChars.length()];
      storedChars.getChars(0, storedChars.length(), buffer, 0);
      super.characters(buffer, 0, buffer.length);
    } else {
      // Whitespace-only text is emitted only when keepSpace holds. Callers flush only a non-empty
      // buffer, so the collapsed buffer is never empty and index 0 below is valid.
      if (storedChars.toString().trim().length() > 0 || keepSpace) {
        char[] buffer = new char[storedChars.length()];
        storedChars.getChars(0, storedChars.length(), buffer, 0);
        char[] collapsedBuffer = collapseWhitespace(buffer);
        // The length check above 1 keeps a lone space from being emitted twice. Example: " a "
        // stays " a " after collapsing and is sent as three calls: a space, then "a", then a
        // space.
        boolean insertASpaceAtStart =
            collapsedBuffer[0] == spaceChar && collapsedBuffer.length > 1;
        boolean insertASpaceAtEnd =
            collapsedBuffer[collapsedBuffer.length - 1] == spaceChar && collapsedBuffer.length > 1;
        if (insertASpaceAtStart) {
          super.characters(spaceChars, 0, 1);
        }
        // now all the remaining whitespace has been removed, so remove the first and/or last character as appropriate
        if (insertASpaceAtStart && insertASpaceAtEnd) {
          super.characters(collapsedBuffer, 1, collapsedBuffer.length - 2);
        } else if (insertASpaceAtStart) {
          super.characters(collapsedBuffer, 1, collapsedBuffer.length - 1);
        } else if (insertASpaceAtEnd) {
          super.characters(collapsedBuffer, 0, collapsedBuffer.length - 1);
        } else {
          super.characters(collapsedBuffer, 0, collapsedBuffer.length);
        }
        if (insertASpaceAtEnd) {
          super.characters(spaceChars, 0, 1);
        }
      }
    }
    // A fresh buffer makes the callers' length checks false until new characters arrive.
    storedChars = new StringBuffer();
  }

}
