package com.dallator.diff.filter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Removes rodiff markup from a SAX stream: content of deleted chunks is dropped, ins and container
 * wrappers are unwrapped, and rodiff attributes are stripped from elements below the root.
 */
public class RodiffStripFilter extends XMLFilterImpl {
	/** used to ensure we know when we're in an ins or del chunk */
	Stack<String> elementStack = null;

	/** the buffer for holding character data */
	StringBuffer textBuffer = new StringBuffer();

	/** the key to use if you want to ignore a particular element by name */
	static String ignoreElementKey = "ignore-element";

	/** the key to use if you want to ignore a particular attribute (or list of attributes) */
	static String ignoreAttrKey = "ignore-attr";

	/** the depth of the deleted element whose whole content, text too, is dropped, 0 when there is none */
	int skipDepth = 0;
	/**
	 * Attribute names stripped by removeRodiffAttributes; each name is removed once per element,
	 * so only its first occurrence goes.
	 */
	String rodiffAttrNames[] = { "rodiff:insert", "rodiff:delete", "rodiff:old-attributes", "rodiff:new-attributes", "ignore-element" };

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// if we are skipping basically we do nothing here
		if (this.skipDepth == 0)
			super.characters(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String lName, String qName) throws SAXException {
		// Guards the pop because startElement pushes only inside ignored elements, so the stack can
		// be empty at an end tag. An unwrapped element was pushed as null.
		boolean skip = this.skipDepth > 0;
		if (this.elementStack.size() != 0 && this.elementStack.pop() == null)
			skip = true;
		// once the deleted element itself has ended, what follows is kept again
		if (this.elementStack.size() < this.skipDepth)
			this.skipDepth = 0;
		if (!skip)
			super.endElement(uri, lName, qName);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// The stack is created here, so startElement and endElement must not be called before
		// startDocument.
		this.elementStack = new Stack<String>();
	}

	@Override
	public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
		// inside a deleted element everything is dropped
		if (this.skipDepth > 0) {
			this.elementStack.push(lName);
			return;
		}
		/*
		 * First, see if we've been instructed to ignore anything here.
		 * The RodiffStripFilter.ignoreElementKey attribute trumps all. :)
		 */
		boolean ignoreElement = atts.getValue(RodiffStripFilter.ignoreElementKey) != null;
		// The ignore-element attribute only needs to be present; its value is never read, so
		// ignore-element="false" still counts.
		if (ignoreElement) {
			this.elementStack.push(lName);
			super.startElement(uri, lName, qName, removeRodiffAttributes(atts));
			return;
		} else {
			// An empty stack means an element outside ignored ones: it is never skipped and only gets
			// stripIgnoredAttributes applied.
			if (this.elementStack.size() != 0) {
				if (atts.getIndex("rodiff:delete") != -1 || lName.equals("del")) {
					// the element and all of its content are dropped
					this.elementStack.push(lName);
					this.skipDepth = this.elementStack.size();
					return;
				} else if (atts.getIndex("rodiff:container") != -1 || lName.equals("ins")) {
					// Only the container or ins tags are dropped; skipDepth stays 0, so their
					// content is kept.
					this.elementStack.push(null);
					return;
				} else {
					this.elementStack.push(lName);
					super.startElement(uri, lName, qName, removeRodiffAttributes(atts));
					return;
				}
			}
		}
		// Reached for the elements outside ignored ones, which are never pushed on the stack.
		Attributes attrs = stripIgnoredAttributes(atts);
		super.startElement(uri, lName, qName, attrs);
	}

	/**
	 * remove the standard set of rodiff element attributes and return the new attribute set
	 * @param atts the current set of attributes
	 * @return an attribute set without any rodiff attributes
	 */
	private AttributesImpl removeRodiffAttributes(Attributes atts) {
		AttributesImpl newAtts = new AttributesImpl(atts);
		int attrIndex = -1;
		for (int i = 0; i < rodiffAttrNames.length; ++i)
			if ((attrIndex = newAtts.getIndex(rodiffAttrNames[i])) != -1)
				newAtts.removeAttribute(attrIndex);
		return newAtts;
	}

	Attributes stripIgnoredAttributes(Attributes atts) {
		// Any ignore-attr value, including an empty one, counts as defined here.
		boolean ignoreAttributesDefined = atts.getValue(RodiffStripFilter.ignoreAttrKey) != null;
		if (!ignoreAttributesDefined)
			return atts;

		AttributesImpl retval = new AttributesImpl(atts);

		// get value of "ignore-attr" if it exists.  that gives us a list of attrs to remove.
		// those are applied to both the 'new-attributes' and 'old-attributes'.
		String oldValue = atts.getValue(RodiffStripFilter.ignoreAttrKey);

		List<String> ignoreList = new ArrayList<String>();
		// The ignore-attr value is a comma list, e.g. "a, b" gives ["a", "b"] after trimming.
		StringTokenizer listToker = new StringTokenizer(oldValue, ",");
		while (listToker.hasMoreTokens())
			ignoreList.add(listToker.nextToken().trim());

		filterAttributeValue(retval, "rodiff:old-attributes", ignoreList);
		filterAttributeValue(retval, "rodiff:new-attributes", ignoreList);

		// now, we no longer want these ignored so get rid of this attribute
		int attrIndex = retval.getIndex(RodiffStripFilter.ignoreAttrKey);
		// Removed last so the old- and new-attribute filtering above still sees the same list.
		retval.removeAttribute(attrIndex);
		return retval;
	}

	/**
	 * removes the attributes listed in <code>ignoreList</code> from the given attribute value
	 * @param attrs an <code>AttributesImpl</code> set
	 * @param attrName the name of the attribute to strip of 'ignorable' key/value pairs
	 * @param ignoreList a <code>List</code> of attributes to be ignored by the processing engine
	 */
	void filterAttributeValue(AttributesImpl attrs, String attrName, List<String> ignoreList) {
		String oldAttrValue = attrs.getValue(attrName);
		if (oldAttrValue != null) {
			String newAttrValue = removeAssignments(oldAttrValue, ignoreList);

			// if the new value is an empty string, we have to just get rid of this
			if (newAttrValue.trim().equals(""))
				attrs.removeAttribute(attrs.getIndex(attrName));
			else  // otherwise, updating the value will happily work
				attrs.setValue(attrs.getIndex(attrName), newAttrValue.trim());
		}
	}

	/**
	 * Removes all assignments from <code>input</code> where the assigned attribute
	 * is listed in <code>ignoreList</code>.
	 * @param input original list of attributes and values
	 * @param ignoreList List of the attributes that should not be copied in the result.
	 * @return input with all ignored assignments removed
	 */
	String removeAssignments(String input, List<String> ignoreList) {
		if (input == null || ignoreList == null)
			return input;
		StringWriter buf = new StringWriter();
		// Each pass drops one ignored name and feeds its output to the next pass, so the result
		// has every listed name removed.
		for (int i = 0; i < ignoreList.size(); ++i) {
			copyAssignmentsExcept(input, ignoreList.get(i), buf);
			input = buf.getBuffer().toString();
			buf = new StringWriter();
		}
		return input;
	}

	/**
	 * Copies all assignments except the ignorable one to the out writer
	 * @param in input value
	 * @param ignorable attribute name whose values should not be copied
	 * @param out writer to hold the new string w/o ignoreables
	 */
	public static void copyAssignmentsExcept(String in, String ignorable, StringWriter out) {
		in = in.trim();
		// Expects a list of key=QvalueQ pairs where Q is a single quote character or a character
		// entity such as &quot;.
		int fsign = in.indexOf('='); //first equals sign
		if (fsign == -1)
			return;
		String key = in.substring(0, fsign);
		char qChar = in.charAt(fsign + 1);
		String quote = null;
		if (qChar == '&')
			quote = in.substring(fsign + 1, in.indexOf(';', fsign + 1) + 1);
		else
			quote = new String(new char[] { qChar });
		// Skips past "=" and the opening quote; e.g. a=&quot;x&quot; gives quote "&quot;" and rhs
		// "x&quot;".
		String rhs = in.substring(fsign + quote.length() + 1);
		int qlen = rhs.indexOf(quote);
		String val = rhs.substring(0, qlen);
		String rest = rhs.substring(qlen + quote.length());
		if (!key.equals(ignorable))
			out.write(' ' + key + '=' + quote + val + quote);
		if (rest.length() > 0)
			copyAssignmentsExcept(rest, ignorable, out);
	}
}
