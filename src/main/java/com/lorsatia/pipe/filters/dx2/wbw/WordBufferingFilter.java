/*
 * A SAX filter that holds back word, punctuation and space elements in the lorsatia namespace. It
 * stores each one as a WordByWordElement with its delta and its A, B or unchanged text taken from
 * character events. Any other start or end tag outside a buffered item triggers flush. flush lets
 * a subclass rewrite the buffer in processBuffer, writes each item out through AncestorXMLFilter's
 * output methods, then empties it. depth tracks nesting inside the current item. ancestorDelta
 * decides whether output carries delta attributes and text groups. Content typed changes-only is
 * rejected.
 */
package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.AncestorXMLFilter;
import com.lorsatia.pipe.filters.dx2.Delta;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class WordBufferingFilter extends AncestorXMLFilter {
	
  protected static final String WORD_LOCAL_NAME = "word";
	protected static final String PUNCTUATION_LOCAL_NAME = "punctuation";
	protected static final String SPACE_LOCAL_NAME = "space";
	private static final String TEXT_GROUP_LOCAL_NAME = "textGroup";
	private static final String TEXT_GROUP_QNAME = "lorsatia:" + TEXT_GROUP_LOCAL_NAME;
	private static final String TEXT_LOCAL_NAME = "text";
	private static final String TEXT_QNAME = "lorsatia:" + TEXT_LOCAL_NAME;
	
	/**
	 * When true, a modified item whose A and B text are equal is written as one unchanged text
	 * group instead of an A/B pair.
	 */
	protected boolean wrapUnchangedText = false;

	private List<WordByWordElement> buffer = new ArrayList<WordByWordElement>();
	/**
	 * Set each time an item is buffered, so flush writes the whole buffer using the value from the
	 * latest item.
	 */
	private Delta ancestorDelta;
	/**
	 * When true, only items whose closest delta is A!=B are buffered; others are forwarded after a
	 * flush.
	 */
	private boolean bufferModifiedOnly = false;
	/**
	 * 0 means outside any buffered item; a buffered start sets it to 1, nested starts add one and
	 * each end subtracts one.
	 */
	private int depth;
	/**
	 * When true, character data under an A!=B delta raises an error instead of being stored as
	 * unchanged text.
	 */
	private boolean strictDeltas = false;
	
	public WordBufferingFilter() {
	  this(false);
	}
	
	public WordBufferingFilter(boolean bufferModifiedOnly) {
	  this.bufferModifiedOnly = bufferModifiedOnly;
	}
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any case; any other value, null included,
	 * gives false.
	 */
	public void setwrapUnchangedText(String value) {
	  wrapUnchangedText = Boolean.parseBoolean(value);
	}
	
	public boolean isBufferModifiedOnly() {
	  return bufferModifiedOnly;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	  // Checked on every element, so a changes-only marker anywhere stops processing with a
	  // wrapped IllegalDeltaTypeException.
	  if (attributes != null && "changes-only".equals(attributes.getValue(Delta.LORSATIA_NS, "content-type"))) {
	    throw new SAXException(new IllegalDeltaTypeException());
	  }
	  // This is null when no delta attribute is found, which means the item is not treated as
	  // modified.
	  String deltaString = getClosestAttributeValueFromAnyAncestor(Delta.LORSATIA_NS, Delta.DELTA_LOCALNAME, -1);
	  Delta delta = (deltaString == null) ? null : Delta.getDeltaFromValue(deltaString);

    boolean localNameOfInterest = uri.equals(Delta.LORSATIA_NS) && 
      (localName.equals(WORD_LOCAL_NAME) || localName.equals(PUNCTUATION_LOCAL_NAME) || localName.equals(SPACE_LOCAL_NAME));
    // Identity comparison is enough because Delta has only its four constants.
    boolean deltaModified = delta != null && delta == Delta.DELTA_MODIFY;
    

	  if (localNameOfInterest && (!bufferModifiedOnly || (bufferModifiedOnly && deltaModified))) {
	    ancestorDelta = delta;
	    super.pushAncestorStack(uri, localName, qName, attributes);
	    // Reset to 1 so the matching end tag brings depth back to 0 and ends the item.
	    depth = 1;

	    WordByWordElement wbwElement = null;
	    if (localName.equals(WORD_LOCAL_NAME)) {
	      wbwElement = new DeltaWordElement();
	    }
	    else if (localName.equals(PUNCTUATION_LOCAL_NAME)) {
        wbwElement = new DeltaPunctuationElement();
      }
	    else if (localName.equals(SPACE_LOCAL_NAME)) {
        wbwElement = new DeltaSpaceElement();
      }
      else {
        throw new SAXException("Impossible state", null);
      }
	    // This lookup runs after the push, with the new element on the ancestor stack.
	    wbwElement.setDelta(Delta.getDeltaFromValue(
	        getClosestAttributeValueFromAnyAncestor(Delta.LORSATIA_NS, Delta.DELTA_LOCALNAME, -1)));
	    buffer.add(wbwElement);
	  }
	  else if (depth >= 1) {
	    super.pushAncestorStack(uri, localName, qName, attributes);
	    depth++;
	  }
	  else {
	    // Flushing first writes pending items ahead of this element, which keeps document order.
	    flush();
	    super.startElement(uri, localName, qName, attributes);
	  }
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
	  // Closing a buffered or nested element only pops the ancestor stack; the item is written
	  // later by flush.
	  if (depth > 0) {
	    depth--;
	    super.popAncestorStack(uri, localName, qName);
	  }
	  else {
	    flush();
	    super.endElement(uri, localName, qName);
	  }
	}
	
	@Override
  public void characters(char[] ch, int start, int length) throws SAXException {
	  final boolean insideContent = hasAncestor(Delta.LORSATIA_NS, WORD_LOCAL_NAME, 3) || 
      hasAncestor(Delta.LORSATIA_NS, SPACE_LOCAL_NAME, 3) || 
      hasAncestor(Delta.LORSATIA_NS, PUNCTUATION_LOCAL_NAME, 3);
	  
    // Text is captured only inside a buffered item and outside an attributes element; everything
    // else is forwarded unchanged.
    if (insideContent && !hasAncestor(Delta.LORSATIA_NS, "attributes", 2) && depth > 0) {
	    String deltaString = getClosestAttributeValueFromAnyAncestor(Delta.LORSATIA_NS, Delta.DELTA_LOCALNAME, -1);
	    Delta delta = Delta.getDeltaFromValue(deltaString);
	    // Assumes a buffered item is open; text split over several characters calls is joined.
	    WordByWordElement currentElement = buffer.get(buffer.size()-1);
	    String text = new String(ch, start, length);
	    // Text goes to the slot that matches the closest delta, and join appends, so split events
	    // such as "wo" then "rd" build "word".
	    if (delta == Delta.DELTA_UNCHANGED) {
	      currentElement.setUnchangedValue(join(currentElement.getUnchangedValue(), text));
	    }
	    else if (delta == Delta.DELTA_A) {
	      currentElement.setAValue(join(currentElement.getAValue(), text));
	    }
	    else if (delta == Delta.DELTA_B) {
        currentElement.setBValue(join(currentElement.getBValue(), text));
      }
	    else if (strictDeltas) {
	      throw new SAXParseException("Internal Error - characters cannot have a delta of A!=B", null);
	    }
	    else {
        // Without strictDeltas, text under an A!=B delta is stored as unchanged text.
        currentElement.setUnchangedValue(join(currentElement.getUnchangedValue(), text));
      }
	  }
	  else {
	    super.characters(ch, start, length);
	  }
	}

	/**
	 * The first chunk for a slot finds it null and becomes its value.
	 */
	private static String join(String before, String text) {
	  return before == null ? text : before + text;
	}

	/**
	 * Adds an element to the end of the buffer. 
	 * 
	 * @param element 
	 *        Element to be added. 
	 */
	protected void add(WordByWordElement element) {
	  buffer.add(element);
	}
	
	/**
   * Retrieves the element at the specified index. 
   *  
   * @param index 
   *        Index of the element to be returned. 
   * @return Element at the specified index.
   */
	protected WordByWordElement get(int index) {
	  return buffer.get(index);
	}
	
	/**
	 * Checks whether the buffer is empty. 
	 * 
	 * @return True if list is empty, false otherwise.
	 */
	protected boolean isEmpty() {
	  return buffer.isEmpty();
	}
	
	/**
	 * Gets the iterator over the word elements.
	 * @return iterator over the buffered elements.
	 */
	protected Iterator<WordByWordElement> bufferIterator() {
	  return buffer.iterator();
	}
	
	/**
	 * Removes element at the provided index. 
	 * 
	 * @param index 
	 *        Index of the element to be removed. 
	 * @return The element that was removed from the list.
	 */
	protected WordByWordElement remove(int index) {
	  return buffer.remove(index);
	}
	
	/**
	 * Copies the given elements into the existing list, so later changes to the caller's list do
	 * not affect the buffer.
	 */
	protected void setBuffer(List<WordByWordElement> elements) {
	  buffer.clear();
	  buffer.addAll(elements);
	}

	/**
	 * Returns the number of elements in buffer.
	 * 
	 * @return number of elements in buffer.
	 */
	protected int bufferSize() {
	  return buffer.size();
	}
	
	/**
   * Removes all of the elements from buffer.  The list will be empty after this call returns.
   */
	protected void bufferClear() {
	  buffer.clear();
	}
	
	/**
	 * Print out the equivalent of two strings as modified by delta A or B.
	 * Optionally wrap unchanged text in text elements.
	 * 
	 * @param a
	 *        Modified or unchanged string (depending on the value of wrapUnchangedText)
	 * @param b
	 *        Modified string for Delta.DELTA_MODIFY or null otherwise
	 * @throws SAXException
	 */
	protected void outputTextGroup(String a, String b) throws SAXException {
	  // Null and empty strings count alike. When both are empty, nothing is written.
	  if (a != null && a.length() > 0 && b != null && b.length() > 0) {
      // Without wrapUnchangedText, even identical texts produce an A/B pair, such as words marked
      // by OrphanedWordOutfilter.
      if (a.equals(b) && wrapUnchangedText) {
        super.outputStartElement(Delta.LORSATIA_NS, TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_QNAME, Delta.DELTA_UNCHANGED
            .getAttributes());
        super.outputStartElement(Delta.LORSATIA_NS, TEXT_LOCAL_NAME, TEXT_QNAME, Delta.DELTA_UNCHANGED.getAttributes());
        super.outputCharacters(a.toCharArray(), 0, a.length());
        super.outputEndElement(Delta.LORSATIA_NS, TEXT_LOCAL_NAME, TEXT_QNAME);
        super.outputEndElement(Delta.LORSATIA_NS, TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_QNAME);
      }
      else {
        // A group marked A!=B holds the A text followed by the B text.
        super.outputStartElement(Delta.LORSATIA_NS, TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_QNAME, Delta.DELTA_MODIFY
            .getAttributes());
        super.outputStartElement(Delta.LORSATIA_NS, TEXT_LOCAL_NAME, TEXT_QNAME, Delta.DELTA_A.getAttributes());
        super.outputCharacters(a.toCharArray(), 0, a.length());
        super.outputEndElement(Delta.LORSATIA_NS, TEXT_LOCAL_NAME, TEXT_QNAME);
        super.outputStartElement(Delta.LORSATIA_NS, TEXT_LOCAL_NAME, TEXT_QNAME, Delta.DELTA_B.getAttributes());
        super.outputCharacters(b.toCharArray(), 0, b.length());
        super.outputEndElement(Delta.LORSATIA_NS, TEXT_LOCAL_NAME, TEXT_QNAME);
        super.outputEndElement(Delta.LORSATIA_NS, TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_QNAME);
      }
    }
    else if (a != null && a.length() > 0) {
      // A lone side is wrapped in a single-sided group only when the current ancestor delta is
      // A!=B; otherwise it is written as plain characters.
      if (ancestorDelta == Delta.DELTA_MODIFY) {
        super.outputStartElement(Delta.LORSATIA_NS, TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_QNAME, Delta.DELTA_A
            .getAttributes());
        super.outputStartElement(Delta.LORSATIA_NS, TEXT_LOCAL_NAME, TEXT_QNAME, Delta.DELTA_A.getAttributes());
        super.outputCharacters(a.toCharArray(), 0, a.length());
        super.outputEndElement(Delta.LORSATIA_NS, TEXT_LOCAL_NAME, TEXT_QNAME);
        super.outputEndElement(Delta.LORSATIA_NS, TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_QNAME);
      }
      else {
        super.outputCharacters(a.toCharArray(), 0, a.length());
      }
    }
    else if (b != null && b.length() > 0) {
      if (ancestorDelta == Delta.DELTA_MODIFY) {
        super.outputStartElement(Delta.LORSATIA_NS, TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_QNAME, Delta.DELTA_B
            .getAttributes());
        super.outputStartElement(Delta.LORSATIA_NS, TEXT_LOCAL_NAME, TEXT_QNAME, Delta.DELTA_B.getAttributes());
        super.outputCharacters(b.toCharArray(), 0, b.length());
        super.outputEndElement(Delta.LORSATIA_NS, TEXT_LOCAL_NAME, TEXT_QNAME);
        super.outputEndElement(Delta.LORSATIA_NS, TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_QNAME);  
      }
      else {
        super.outputCharacters(b.toCharArray(), 0, b.length());
      }
    }
	}

	/**
	 * The order matters: processBuffer may change deltas and text before they are written, and
	 * clearing last makes sure each item is written once.
	 */
	protected final void flush() throws SAXException {
	  processBuffer();
		outputBuffer();
		buffer.clear();
	}
	
	/**
	 * Hook for subclasses; by default the buffer is written as collected.
	 */
	protected void processBuffer() {}
	
	protected void outputBuffer() throws SAXException {
    for (int i = 0; i < buffer.size(); i++) {
      WordByWordElement element = buffer.get(i);
      
      Delta delta = element.getDelta();
      String localName = element.getLocalName();
      String qName = "lorsatia:" + localName;

      // Each item's delta attribute is written only when the latest ancestor delta is A!=B.
      if (ancestorDelta != Delta.DELTA_MODIFY) {
        super.outputStartElement(Delta.LORSATIA_NS, localName, qName, new AttributesImpl());
      }
      else {
        super.outputStartElement(Delta.LORSATIA_NS, localName, qName, delta.getAttributes());
      }

      if (delta.equals(Delta.DELTA_MODIFY)) {
        outputTextGroup(element.getAValue(), element.getBValue()); 
      }
      else if (delta.equals(Delta.DELTA_UNCHANGED)) {
        String s = element.getUnchangedValue();
        // Unchanged text goes through super.characters, the same path as forwarded text, while the
        // A and B cases use outputCharacters.
        super.characters(s.toCharArray(), 0, s.length());
      }
      else if (delta.equals(Delta.DELTA_B)) {
        String s = element.getBValue();
        super.outputCharacters(s.toCharArray(), 0, s.length());
      }
      else if (delta.equals(Delta.DELTA_A)) {
        String s = element.getAValue();
        super.outputCharacters(s.toCharArray(), 0, s.length());
      }
      
      super.outputEndElement(Delta.LORSATIA_NS, localName, qName);
    }
	}
}
