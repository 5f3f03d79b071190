/*
 * SAX filter that normalizes whitespace before events reach the next handler. Character data is
 * buffered and released by flushText at the next prefix mapping, element boundary or ignorable
 * whitespace, so adjacent characters calls are judged as one run. A stack holds the effective
 * xml:space setting of each open element: outside preserve, whitespace runs collapse to single
 * spaces and whitespace-only text is dropped. Attribute values are always collapsed and trimmed,
 * and processing instructions are not passed on.
 */
package com.dallator.diff.filter;

import java.util.EmptyStackException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public final class WhitespaceFilter extends XMLFilterImpl {

	/**
	 * One entry per open element, true when preserve is in effect; pushed in startElement and
	 * popped in endElement.
	 */
	Stack<Boolean> preserveStack = new Stack<Boolean>();

	StringBuffer pendingText = new StringBuffer();

	boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	static char[] SPACE = { ' ' };

	/**
	 * Each run of space, tab, newline or CR becomes one space; whiteLen counts the extra
	 * characters skipped so the result can be cut to length. Example: "a \t\nb" (5 chars) yields
	 * "a b", with whiteLen 2 and length 3.
	 */
	private char[] collapseWhitespace(char[] in) {
		char[] str = new char[in.length];
		int strPos = 0;
		int whiteLen = 0;
		for (int i = 0; i < in.length; i++) {
			if (in[i] == ' ' || in[i] == '\t' || in[i] == '\n'
					|| in[i] == '\r') {
				str[strPos++] = ' ';
				// ignore this char and any other following whitespace
				while (i + 1 < in.length
						&& (in[i + 1] == ' ' || in[i + 1] == '\t'
								|| in[i + 1] == '\n' || in[i + 1] == '\r')) {
					i++;
					whiteLen++;
				}
			} else {
				str[strPos++] = in[i];
			}
		}

		char[] trimmed = new char[in.length - whiteLen];
		System.arraycopy(str, 0, trimmed, 0, trimmed.length);
		return trimmed;
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		// Flushing before forwarding keeps buffered text ahead of the mapping events that come
		// before the next startElement.
		if (pendingText.length() > 0) {
			flushText();
		}
		super.startPrefixMapping(prefix, uri);
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Pending text belongs to the parent, so it is flushed before this element's setting is
		// pushed.
		if (pendingText.length() > 0) {
			flushText();
		}

		boolean before = false;
		try {
			before = preserveStack.peek().booleanValue();
		} catch (EmptyStackException ex) {
			// do nothing - relies on default being preserve=false
		}

		// The setting is inherited from the parent and is false at the root; only "preserve" or
		// "default" change it, and any other value keeps the inherited one.
		int idx = attributes.getIndex("xml:space");
		if (idx != -1) {
			// attribute exists
			String str = attributes.getValue(idx);

			if (str != null) {
				if (str.equals("preserve")) {
					before = true;
				} else if (str.equals("default")) {
					before = false;
				}
			}
		}
		preserveStack.push(new Boolean(before));

		AttributesImpl atts = new AttributesImpl();
		// Attribute values are normalized whatever the xml:space setting.
		for (int i = 0; i < attributes.getLength(); i++) {
			String str = attributes.getValue(i);
			// collapse whitespace
			str = new String(collapseWhitespace(str.toCharArray()));
			// trim
			str = str.trim();

			atts.addAttribute(attributes.getURI(i), attributes
					.getLocalName(i), attributes.getQName(i), attributes
					.getType(i), str);
		}
		super.startElement(uri, localName, qName, atts);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Flushing before the pop means trailing text is judged by this element's own setting.
		if (pendingText.length() > 0) {
			flushText();
		}
		preserveStack.pop();
		super.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		pendingText.append(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		if (pendingText.length() > 0) {
			flushText();
		}

		// Outside preserve, whitespace-only runs are dropped.
		if (!preserveStack.peek().booleanValue()) {
			String str = new String(ch, start, length);
			// throw away whitespace
			if (!str.trim().equals("")) {
				super.ignorableWhitespace(ch, start, length);
			}
		} else {
			super.ignorableWhitespace(ch, start, length);
		}
	}

	/**
	 * The empty body drops processing instructions instead of forwarding them.
	 */
	public void processingInstruction(String target, String data) throws SAXException {
	}

	/**
	 * Example outside preserve: "  foo \n bar\n" collapses to " foo bar " and is sent as " ", "foo
	 * bar", " ". A buffer of only whitespace sends nothing. The buffer is replaced afterwards in
	 * every case.
	 */
	private void flushText() throws SAXException {
		// if (preserve space then output the text as-is)
		if (preserveStack.peek().booleanValue()) {
			char[] chars = new char[pendingText.length()];
			pendingText.getChars(0, pendingText.length(), chars, 0);
			super.characters(chars, 0, chars.length);
		} else {
			// if (anything other than whitespace) {
			if (!pendingText.toString().trim().equals("")) {
				char[] chars = new char[pendingText.length()];
				pendingText.getChars(0, pendingText.length(), chars, 0);
				chars = collapseWhitespace(chars);
				// if (starts with a space) output it and set the flag
				boolean startsWithSpace = false;
				if (chars[0] == ' ') {
					startsWithSpace = true;
				}
				// if (ends with a space) output it and set the flag
				boolean endsWithSpace = false;
				if (chars[chars.length - 1] == ' ') {
					endsWithSpace = true;
				}
				if (startsWithSpace) {
					super.characters(SPACE, 0, 1);
				}
				if (startsWithSpace && endsWithSpace) {
					super.characters(chars, 1, chars.length - 2);
				} else if (startsWithSpace) {
					super.characters(chars, 1, chars.length - 1);
				} else if (endsWithSpace) {
					super.characters(chars, 0, chars.length - 1);
				} else {
					super.characters(chars, 0, chars.length);
				}
				if (endsWithSpace) {
					super.characters(SPACE, 0, 1);
				}
			}
		}

		pendingText = new StringBuffer();
	}
}
