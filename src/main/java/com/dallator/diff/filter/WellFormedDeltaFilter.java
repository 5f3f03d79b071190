package com.dallator.diff.filter;

import com.lorsatia.api.DeltaRuntimeException;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This class is used to convert structured diff output so that it is well-formed.
 * <br><br>
 * Unless whitespace is preserved or word-by-word handling is switched off, it performs
 * its transformation by splitting out every word, and every group of whitespace,
 * and placing them within their own named container elements.
 */
public class WellFormedDeltaFilter extends XMLFilterImpl {
	/**
	 * Namespace of the word and space container elements and of the format attribute.
	 */
	private final String wellFormedNs = "http://www.lorsatia.com/ns/well-formed-delta-v1";
	private final String lorsatiaPrefix = "lorsatia";
	private final String xmlSpaceAttr = "xml:space";
	private final String wordByWordAttr = "lorsatia:word-by-word";
	private final String formatAttr = "format";

	// per open element: whether whitespace is preserved, whether text is split word by word,
	// and whether the element was filtered out as a format element
	private Stack<Boolean> spaceStack = new Stack<Boolean>();
	private Stack<Boolean> wordByWordStack = new Stack<Boolean>();
	private Stack<Boolean> formatStack = new Stack<Boolean>();

	// pending text goes in here when we get it, and is flushed out when we get
	// a non-characters() event
	private StringBuffer pendingText = new StringBuffer();
	
	// this list is used to keep track of elements that specify output formatting
	private List<SavedElement> formatElements = new ArrayList<SavedElement>();

	/**
	 * Candidate quote characters for serializeAttributes, tried in this order.
	 */
	private char[] delimiters = { '"', '\'', '|', '~', '%', '^', '+', '_', '`', '/', '\\', '$', '?', ',', ';', '!' };

	
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// if there's anything pending, flush it out
		if (pendingText.length() > 0)
			flushText();

		super.startPrefixMapping(prefix, uri);
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		super.endPrefixMapping(prefix);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// if there's anything pending, flush it out
		if (pendingText.length() > 0)
			flushText();

		// "handle" whitespace preference
		boolean space = false;
		boolean word = true;
		try {
			// The inherited xml:space setting is the parent's; an empty stack means the document
			// element, which defaults to not preserving.
			space = spaceStack.peek().booleanValue();
		} catch (EmptyStackException e) {
			space = false;
		}
		try {
			// Word-by-word splitting is on by default unless an ancestor turned it off.
			word = wordByWordStack.peek().booleanValue();
		} catch (EmptyStackException e) {
			word = true;
		}
		// figure out if this is sensitive whitespace or not...
		int spaceIndex = atts.getIndex(xmlSpaceAttr);
		if (spaceIndex != -1) {
			String val = atts.getValue(spaceIndex);
			if (val != null && val.equals("preserve"))
				space = true;
			else if (val != null && val.equals("default"))
				space = false;
		}

		// handle 'lorsatia:word-by-word=true|false' if encountered
		String wordAttr = atts.getValue(wordByWordAttr);
		if (wordAttr != null && wordAttr.equals("false")) {
			word = false;
		} else if (wordAttr != null && wordAttr.equals("true")) {
			word = true;
		}
		// push result
		spaceStack.push(new Boolean(space));
		wordByWordStack.push(new Boolean(word));

		//check for our special 'lorsatia' namespaced instructions
		String formatElement = atts.getValue(wellFormedNs, formatAttr);
		if ("true".equals(formatElement)) {
			formatStack.push(new Boolean(true));
			
			// we need to save this element to attach to text node containers
			// then filter it out of here.  it needs to remain on the stack
			// so we know when to stop appending its start tag to text nodes
			SavedElement e = new SavedElement(uri, localName, qName, atts);
			// The format element is held back and never forwarded; its attributes are copied onto
			// every word and space container emitted inside it.
			formatElements.add(e);
			return;
		} else {
			// push
			formatStack.push(new Boolean(false));
		}
		
		super.startElement(uri, localName, qName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// if there's anything pending, flush it out
		if (pendingText.length() > 0)
			flushText();

		try {
			spaceStack.pop();
			wordByWordStack.pop();
		} catch (EmptyStackException e) {
			throw new DeltaRuntimeException("Internal Error: Empty Stack in " + this.getClass().getName());
		}

		// check to see if this has been filtered out, via the formatStack
		// if it hasn't, output it.  otherwise, ignore it...
		boolean formatOutput = false;
		try {
			formatOutput = formatStack.pop().booleanValue();
		} catch (EmptyStackException e) {
			formatOutput = false;
		}
		if (formatOutput) {
			// it has been removed from the list since we no longer want to use
			// it as a source of formatting attributes
			formatElements.remove(formatElements.size() - 1);
		} else
			super.endElement(uri, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text is only buffered here; SAX may split one text node over several calls, so words are
		// split only at the next flush.
		pendingText.append(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		// if there's anything pending, flush it
		// otherwise, do nothing
		if (pendingText.length() > 0)
			flushText();
	}

	/**
	 * Flushes the pending text. Unless whitespace is preserved or word-by-word
	 * handling is switched off, the text is pushed out word by word, each word
	 * and each group of whitespace in its own container element.
	 * 
	 * @throws SAXException if there is a problem sending SAX events
	 */
	private void flushText() throws SAXException {
		// if we are not interested in sensitive whitespace, then break up the text
		// in the container into seperate word and space containers
		if (!spaceStack.peek().booleanValue() && wordByWordStack.peek().booleanValue()) {
			StringBuffer spaceBuffer = new StringBuffer();
			StringBuffer wordBuffer = new StringBuffer();
			for (int i = 0; i < pendingText.length(); ++i) {
				// did we encounter whitespace yet?
				char curr = pendingText.charAt(i);
				// Only these four characters separate words; all others, including punctuation,
				// are part of a word.
				if (curr == ' ' || curr == '\t' || curr == '\r' || curr == '\n') {
					// if we are currently recording words, stop now
					// and write out the word container
					if (wordBuffer.length() > 0) {
						emitTextNode(wordBuffer, "word");
						wordBuffer = new StringBuffer();
					}
					// this char is some sort of whitespace, so add it to the whitespace buffer
					spaceBuffer.append(curr);
				} else {
					// the current char is a word char of some kind
					// if we are currently recording whitespace, stop now and
					// output them
					if (spaceBuffer.length() > 0) {
						emitTextNode(spaceBuffer, "space");
						spaceBuffer = new StringBuffer();
					}

					// keep recording word
					wordBuffer.append(curr);
				}
			}
			// process anything left at the end
			if (wordBuffer.length() > 0)
				emitTextNode(wordBuffer, "word");
			// Only one of the two buffers can be non-empty here, so the order of these emits
			// matches the text.
			if (spaceBuffer.length() > 0)
				emitTextNode(spaceBuffer, "space");
		} else {
			// we're dealing with sensitive whitespace or whitespace-collapsed
			// elements, so just emit the contents directly
			char[] chars = new char[pendingText.length()];
			pendingText.getChars(0, pendingText.length(), chars, 0);
			super.characters(chars, 0, chars.length);
		}
		// reset the pending text for the next go round
		pendingText = new StringBuffer();
	}

	/**
	 * Emits the contents of <code>buffer</code> wrapped in a lorsatia container element,
	 * carrying the serialized attributes of the enclosing format elements.
	 * @param buffer the <code>StringBuffer</code> containing the text to be emitted
	 * @param localName the local name of the container element
	 * @throws SAXException if there is a problem emitting events
	 */
	private void emitTextNode(StringBuffer buffer, String localName) throws SAXException {
		char tokenChars[] = new char[buffer.length()];
		buffer.getChars(0, buffer.length(), tokenChars, 0);
		
		AttributesImpl a = new AttributesImpl();
		if (formatElements.size() > 0) {
			// go through the formatElements List and pull out formatting
			// information.  but use a Set since there can actually be
			// repeats in the list and we would be outputing bad XML if
			// we accidentally put two instances of the same attr on here
			Set<SavedElement> formatElementSet = new HashSet<SavedElement>();
			for (int i = formatElements.size() - 1; i >= 0; --i) {
				formatElementSet.add(formatElements.get(i));
			}
			Iterator<SavedElement> formatElementsIterator = formatElementSet.iterator();
			while (formatElementsIterator.hasNext()) {
				SavedElement el = formatElementsIterator.next();
				// Each format element becomes one attribute on the container, named after that
				// element, with its attributes serialized into the value.
				a.addAttribute(el.getUri(), el.getLocalName(), el.getQName(), "CDATA", el.serializeAttributes());
			}
		}
		// The lorsatia prefix is hard-coded in the qName; no prefix mapping is started for it
		// here.
		super.startElement(wellFormedNs, localName, lorsatiaPrefix + ":" + localName, a);
		super.characters(tokenChars, 0, tokenChars.length);
		super.endElement(wellFormedNs, localName, lorsatiaPrefix + ":" + localName);
	}
	
	/**
	 * inner class used to store format elements whose attributes
	 * need to make their way back into the final XML doc.
	 */
	private class SavedElement {
		private String uri;
		private String localName;
		private String qName;
		private AttributesImpl attrs;
	
		SavedElement (String uri, String localName, String qName, Attributes attributes) {
			this.uri = uri;
			this.localName = localName;
			this.qName = qName;
			this.attrs = new AttributesImpl(attributes);
		}
		
		String getLocalName() {
			return localName;
		}
		
		void setLocalName(String localName) {
			this.localName = localName;
		}
		
		String getUri() {
			return uri;
		}
	
		void setUri(String uri) {
			this.uri = uri;
		}
		
		String getQName() {
			return qName;
		}
	
		void setQName(String name) {
			qName = name;
		}
	
		/**
		 * Output looks like name=|value| with a trailing space after each pair, e.g. color="red"
		 * font="a\"b" for two attributes.
		 */
		String serializeAttributes() throws SAXException {
			// remove this just in case...
			int formatIndex = attrs.getIndex(lorsatiaPrefix + ":" + formatAttr);
			if (formatIndex != -1) {
				attrs.removeAttribute(formatIndex);
			}
			String retval = "";
			for (int i = 0; i < attrs.getLength(); ++i) {
				String name = attrs.getQName(i);
				String value = attrs.getValue(i);
				
				// find the first delimiter that does not occur in the value
				int delimIndex = 0;
				boolean hasDelim = false;
				char delim = ' ';
				do {
					delim = delimiters[delimIndex];
					// The first delimiter not found in the value is used, so the value parses back
					// without escaping.
					if (value.indexOf(delim) == -1) hasDelim = true;
					++delimIndex;
				} while (hasDelim == false && delimIndex < delimiters.length);
				if (hasDelim == false) {
					// Fails when a value contains all sixteen delimiter characters.
					throw new SAXException("ERROR: Could not find a delimiter for encoding the attribute value '" + value + "'");
				}
				retval += name + "=" + delim + value + delim + " ";
			}
			return retval;
		}
		
		public int hashCode() {
			// Consistent with equals: both use only uri and local name, so the qName and
			// attributes do not affect identity.
			return uri.hashCode() | localName.hashCode();
		}
		
		public boolean equals(Object o) {
			if (o instanceof SavedElement) {
				SavedElement comparisonTarget = (SavedElement) o;
				return uri.equals(comparisonTarget.uri) && localName.equals(comparisonTarget.localName);
			} else {
				return false;
			}
		}
	}
}
