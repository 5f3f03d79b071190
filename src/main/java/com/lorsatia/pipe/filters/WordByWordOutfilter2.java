/*
 * Buffers the word, punctuation and space elements of a delta as DeltaElement objects instead of
 * passing them on, gathering their text into old, new or unchanged values. Any other element, text
 * outside a token, whitespace, processing instruction or end of document flushes the buffer first,
 * so output keeps the input's order. A flush writes unchanged runs as text and changed runs
 * through outputChange. The regionDeltas stack records the delta around the tokens, which decides
 * whether a one-sided change is written as plain text or as a modify element.
 */
package com.lorsatia.pipe.filters;

import static com.lorsatia.pipe.filters.OrphanedWordOutfilter.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Aggregates the lorsatia:word, lorsatia:punctuation and lorsatia:space elements of a v1 delta back
 * into text: a run of changed elements becomes one lorsatia:PCDATAmodify with the old and the new
 * text, unchanged elements become plain text. Whitespace that both sides of a change start or end
 * with is moved out of it. This is the v1 counterpart of the v2 dx2.wbw.WordOutfilter and runs after
 * {@link OrphanedWordOutfilter}.
 */
public final class WordByWordOutfilter2 extends XMLFilterImpl {

  /** The run of word, punctuation and space elements read since the last other event. */
  private final List<DeltaElement> buffer = new ArrayList<DeltaElement>();
  /** The word, punctuation or space element open now, or null. */
  private DeltaElement current;
  /**
   * True while inside an old or new child of the open token; this overrides the token's own type
   * when text is assigned.
   */
  private boolean inOld;
  private boolean inNew;
  /** The delta of each open element around the tokens, inherited where an element has none. */
  private final Stack<String> regionDeltas = new Stack<String>();

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    if (isToken(uri, localName)) {
      // A token without a delta attribute counts as unchanged; its start is not written.
      current = createElement(localName, typeOf(atts.getValue(LORSATIA_NS, DELTA_LOCAL_NAME)), atts);
    } else if (current != null && LORSATIA_NS.equals(uri)) {
      // Other lorsatia children of a token are swallowed; any child other than old or new clears
      // both flags.
      inOld = PCDATA_OLD_LOCAL.equals(localName);
      inNew = PCDATA_NEW_LOCAL.equals(localName);
    } else {
      flush();
      String delta = atts.getValue(LORSATIA_NS, DELTA_LOCAL_NAME);
      // Example: an add element holding an element with no delta pushes "add" twice. With nothing
      // open and no attribute, null is pushed.
      regionDeltas.push(delta != null || regionDeltas.isEmpty() ? delta : regionDeltas.peek());
      super.startElement(uri, localName, qName, atts);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (isToken(uri, localName)) {
      buffer.add(current);
      current = null;
    } else if (current != null && LORSATIA_NS.equals(uri)) {
      inOld = false;
      inNew = false;
    } else {
      flush();
      // Balances the push in startElement, which every non-token element passes through.
      regionDeltas.pop();
      super.endElement(uri, localName, qName);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (current == null) {
      flush();
      super.characters(ch, start, length);
      return;
    }
    String text = new String(ch, start, length);
    // Text directly in a modify token, outside its old and new children, matches no branch and is
    // dropped.
    if (inOld || (!inNew && current.getType() == DELETE_TYPE)) {
      current.setOldValue(join(current.getOldValue(), text));
    } else if (inNew || current.getType() == ADD_TYPE) {
      current.setNewValue(join(current.getNewValue(), text));
    } else if (current.getType() == UNCHANGED_TYPE) {
      current.setUnchangedValue(join(current.getUnchangedValue(), text));
    }
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    flush();
    super.ignorableWhitespace(ch, start, length);
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    flush();
    super.processingInstruction(target, data);
  }

  @Override
  public void endDocument() throws SAXException {
    flush();
    super.endDocument();
  }

  private static boolean isToken(String uri, String localName) {
    return LORSATIA_NS.equals(uri) && (WORD_LOCAL_NAME.equals(localName)
        || PUNCTUATION_LOCAL_NAME.equals(localName) || SPACE_LOCAL_NAME.equals(localName));
  }

  private static byte typeOf(String delta) {
    if (MODIFY.equals(delta)) {
      return MODIFY_TYPE;
    } else if (ADD.equals(delta)) {
      return ADD_TYPE;
    } else if (DELETE.equals(delta)) {
      return DELETE_TYPE;
    }
    return UNCHANGED_TYPE;
  }

  private DeltaElement createElement(String localName, byte type, Attributes atts) {
    if (WORD_LOCAL_NAME.equals(localName)) {
      return new DeltaWordElement(this, type, atts);
    } else if (SPACE_LOCAL_NAME.equals(localName)) {
      return new DeltaSpaceElement(this, type, atts);
    }
    return new DeltaPunctuationElement(this, type, atts);
  }

  /**
   * Keeps a value null until text arrives; text() later reads null as empty.
   */
  private static String join(String before, String text) {
    return before == null ? text : before + text;
  }

  private static String text(String value) {
    return value == null ? "" : value;
  }

  /**
   * Writes the buffered run: unchanged elements as text, each run of changed elements (with the
   * unchanged spaces inside it) as one change.
   */
  private void flush() throws SAXException {
    int i = 0;
    while (i < buffer.size()) {
      StringBuilder oldText = new StringBuilder();
      StringBuilder newText = new StringBuilder();
      if (buffer.get(i).getType() == UNCHANGED_TYPE) {
        while (i < buffer.size() && buffer.get(i).getType() == UNCHANGED_TYPE) {
          oldText.append(text(buffer.get(i++).getUnchangedValue()));
        }
        outputCharacters(oldText.toString());
        continue;
      }
      // A changed run also takes in spaces of any type, so unchanged spaces between changes join
      // both sides; only an unchanged word or punctuation ends it. Example: modify "a" to "b",
      // then an unchanged space, then an unchanged word gives old "a " and new "b ".
      do {
        DeltaElement element = buffer.get(i++);
        if (element.getType() == UNCHANGED_TYPE) {
          oldText.append(text(element.getUnchangedValue()));
          newText.append(text(element.getUnchangedValue()));
        } else {
          oldText.append(text(element.getOldValue()));
          newText.append(text(element.getNewValue()));
        }
      } while (i < buffer.size()
          && (buffer.get(i) instanceof DeltaSpaceElement || buffer.get(i).getType() != UNCHANGED_TYPE));
      outputChange(oldText.toString(), newText.toString());
    }
    buffer.clear();
  }

  private void outputChange(String oldText, String newText) throws SAXException {
    int lead = 0;
    while (lead < oldText.length() && lead < newText.length() && oldText.charAt(lead) == newText.charAt(lead)
        && Character.isWhitespace(oldText.charAt(lead))) {
      lead++;
    }
    // Bounded by what lead left, so the two never overlap: old " " and new " " give lead 1 and
    // trail 0.
    int trail = 0;
    while (trail < oldText.length() - lead && trail < newText.length() - lead
        && oldText.charAt(oldText.length() - 1 - trail) == newText.charAt(newText.length() - 1 - trail)
        && Character.isWhitespace(oldText.charAt(oldText.length() - 1 - trail))) {
      trail++;
    }
    String oldPart = oldText.substring(lead, oldText.length() - trail);
    String newPart = newText.substring(lead, newText.length() - trail);
    // The shared leading whitespace, equal on both sides, is written before the change; "a " and
    // "b " give trail 1, so the space follows the modify element.
    outputCharacters(oldText.substring(0, lead));
    boolean oneSided = oldPart.length() == 0 || newPart.length() == 0;
    // Outside a modify region (add, delete or none) a change with an empty side is written as
    // plain text; inside one it becomes a modify element with one empty child.
    if (oneSided && !MODIFY.equals(regionDeltas.isEmpty() ? null : regionDeltas.peek())) {
      // an added or deleted region holds its text as it is
      outputCharacters(oldPart + newPart);
    } else if (oldPart.length() > 0 || newPart.length() > 0) {
      // Calls super so the written element bypasses this filter's own buffering and the region
      // stack.
      super.startElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, DXML_PREFIX + ":" + PCDATA_MODIFY_LOCAL, new AttributesImpl());
      outputElement(PCDATA_OLD_LOCAL, oldPart);
      outputElement(PCDATA_NEW_LOCAL, newPart);
      super.endElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, DXML_PREFIX + ":" + PCDATA_MODIFY_LOCAL);
    }
    outputCharacters(oldText.substring(oldText.length() - trail));
  }

  private void outputElement(String localName, String content) throws SAXException {
    super.startElement(LORSATIA_NS, localName, DXML_PREFIX + ":" + localName, new AttributesImpl());
    outputCharacters(content);
    super.endElement(LORSATIA_NS, localName, DXML_PREFIX + ":" + localName);
  }

  private void outputCharacters(String s) throws SAXException {
    // Empty strings produce no characters event.
    if (s.length() > 0) {
      super.characters(s.toCharArray(), 0, s.length());
    }
  }
}
