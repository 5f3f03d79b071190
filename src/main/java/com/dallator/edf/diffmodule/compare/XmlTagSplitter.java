package com.dallator.edf.diffmodule.compare;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Splits XML text into segments at the start and end tags of a separator element.
 * The splitter is also the Reader the parser reads the text from, so that it only
 * hands out the text up to the next '>' and the segment borders match the tags.
 */
class XmlTagSplitter extends Reader implements ContentHandler
{
	/**
	 * Only the qualified name counts, compared ignoring case; namespace and attributes are
	 * ignored.
	 */
	private boolean isSeparator(String namespaceURI, String localName, String qName, Attributes atts)
	{
		return separator.equalsIgnoreCase(qName);
	}

	/**
	 * @param theSource the xml data
	 * @param theSeparator the name of the element to split at
	 * @return ArrayList<String>
	 * @throws IOException if reading the source fails
	 * @throws SAXException if the xml data is not well formed or the SAX implementation has a problem
	 */
	public ArrayList split(String theSource, String theSeparator) throws SAXException, IOException
	{
		// The parser is created on the first call and reused after that. Each call resets all
		// positions, so one splitter must not run two splits at the same time.
		if (null == sharedReader)
		{
			sharedReader	= XMLReaderFactory.createXMLReader();
			// do not load external DTDs or entities
			sharedReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			sharedReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sharedReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sharedReader.setContentHandler(this);
		}
		source	= theSource;
		separator	= theSeparator;
		result	= new ArrayList(4);
		start	= 0;
		next	= posgt	= 0;
		sharedReader.parse(new InputSource(this));
		return result;
	}

	/**
	 * A segment runs from the previous border to the current read position, so every tag of the
	 * separator element closes a segment. The text is never lost or duplicated: the segments
	 * joined together give back the whole source.
	 */
	private void addSegment()
	{
		result.add(source.substring(start, next));
		start	= next;
	}

	/**
	 * Returns the end (exclusive) of the next chunk to read: one past the next '>' at or after
	 * next, or the source length if there is no further '>'. Example: "<a>x</a>" with next=3 gives
	 * 8, so "x</a>" comes next.
	 */
	private int calcReadEnd()
	{
		int sl	= source.length();
		if (next >= sl)
			return sl;
		if (next >= posgt)
		{
			if (sl > posgt)
				// posgt := position of the next '>' at or after next
				if (0 > (posgt	= source.indexOf('>',  next)))
					posgt	= sl - 1;
		}
		return 1 + posgt;
	}

	public void close() throws IOException
	{
		// nothing to do
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		// A result of -1 means the source is used up; the parser then ends the document and
		// endDocument adds the last segment.
		if (off < 0 || len < 0 || off + len > cbuf.length)
			throw new IndexOutOfBoundsException();
		if (0 == len)
			return 0;
		int nread, nwill	= calcReadEnd() - next;
		if (0 >= (nread = Math.min(len, nwill)))
			return -1;
		source.getChars(next, next + nread, cbuf, off);
		next	+= nread;
		return nread;
	}

	public int read() throws IOException
	{
		int nwill	= calcReadEnd() - next;
		if (0 >= nwill)
			return -1;
		return source.charAt(next++);
	}

	public void endDocument() throws SAXException
	{
		addSegment(); // last segment
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		if (isSeparator(namespaceURI, localName, qName, atts))
		{
			addSegment();
		}
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if (isSeparator(namespaceURI, localName, qName, null))
		{
			addSegment();
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		;// nothing to do
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		;// nothing to do
	}

	public void endPrefixMapping(String prefix) throws SAXException
	{
		;// nothing to do
	}

	public void processingInstruction(String target, String data) throws SAXException
	{
		;// nothing to do
	}

	public void setDocumentLocator(Locator locator)
	{
		;// nothing to do
	}

	public void skippedEntity(String name) throws SAXException
	{
		;// nothing to do
	}

	public void startDocument() throws SAXException
	{
		;// nothing to do
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		;// nothing to do
	}

	private int start;
	private int next;
	private int posgt;
	private String source;
	private String separator;
	private ArrayList result;

	private XMLReader sharedReader;
}
