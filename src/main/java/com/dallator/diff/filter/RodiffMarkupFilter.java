package com.dallator.diff.filter;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX filter that forwards events to its handlers, but turns processing instructions, comments
 * outside the DTD and CDATA sections into rodiff:pi, rodiff:comment and rodiff:cdata elements
 * carrying lorsatia:word-by-word="false". Before the first such element, or before the first real
 * element, it declares the lorsatia and rodiff prefixes once.
 */
public class RodiffMarkupFilter implements XMLFilter, 
														 ContentHandler, 
														 DTDHandler, 
														 EntityResolver, 
														 ErrorHandler, 
														 LexicalHandler {

	/**
	 * Set when declarePrefixes runs and reset at each document start, so an instance declares the
	 * prefixes once in every document it parses.
	 */
	private boolean prefixesDeclared = false;
	
	private XMLReader parent = null;
	private EntityResolver entityResolver = null;
	private DTDHandler dtdHandler = null;
	private ContentHandler contentHandler = null;
	private ErrorHandler errorHandler = null;
	/**
	 * True between startDTD and endDTD; comments seen in that span are dropped.
	 */
	boolean inDtd = false;
	/**
	 * While true, characters goes to cdataBuffer instead of the content handler, so endCDATA can
	 * send the whole section as one element.
	 */
	boolean inCdata = false;
	/**
	 * Replaced with a new buffer by each startCDATA; it is null until the first CDATA section
	 * starts.
	 */
	StringBuffer cdataBuffer = null;

	/**
	 * Construct an empty filter, with no parent.
	 * 
	 * <p>
	 * This filter will have no parent: you must assign a parent before you
	 * start a parse.
	 * </p>
	 */
	public RodiffMarkupFilter() {
		super();
	}

	/**
	 * Construct an XML filter with the specified parent.
	 * 
	 * @param parent
	 *          The parent filter; must not be null.
	 * @see org.xml.sax.XMLFilter#setParent
	 * @see org.xml.sax.XMLFilter#getParent
	 */
	public RodiffMarkupFilter(XMLReader parent) {
		super();
		// Passing null throws NullPointerException through setParent.
		setParent(parent);
	}

	/**
	 * Set the parent reader.
	 * 
	 * <p>
	 * This method allows the application to link the filter to a parent reader
	 * (which may be another filter). 
	 * </p>
	 * 
	 * @param parent
	 *          The parent reader.
	 * @see org.xml.sax.XMLFilter#getParent
	 */
	public void setParent(XMLReader parent) {
		// Rejects null, so once a parent is set it cannot be cleared.
		if (parent == null)
			throw new NullPointerException("Null parent");
		this.parent = parent;
	}

	/**
	 * Get the parent reader.
	 * 
	 * <p>
	 * This method allows the application to query the parent reader (which may
	 * be another filter). 
	 * </p>
	 * 
	 * @return The parent filter, or null if none has been set.
	 * @see org.xml.sax.XMLFilter#setParent
	 */
	public XMLReader getParent() {
		return parent;
	}

	// ///////////////////////////////////////////////////////////
	// Implementation of org.xml.sax.XMLReader.
	// ///////////////////////////////////////////////////////////

	/**
	 * Set the state of a feature.
	 * 
	 * <p>
	 * This will always fail if the parent is null.
	 * </p>
	 * 
	 * @param name
	 *          The feature name.
	 * @param value
	 *          The requested feature value.
	 * @exception SAXNotRecognizedException
	 *              If the feature value can't be assigned or retrieved from the
	 *              parent.
	 * @exception SAXNotSupportedException
	 *              When the parent recognizes the feature name but cannot
	 *              set the requested value.
	 */
	public void setFeature(String name, boolean value)
			throws SAXNotRecognizedException, SAXNotSupportedException {
		if (parent != null) {
			parent.setFeature(name, value);
		} else {
			throw new SAXNotRecognizedException("Feature: " + name);
		}
	}

	/**
	 * Look up the state of a feature.
	 * 
	 * <p>
	 * This will always fail if the parent is null.
	 * </p>
	 * 
	 * @param name
	 *          The feature name.
	 * @return The current state of the feature.
	 * @exception SAXNotRecognizedException
	 *              When the feature value can't be assigned or retrieved from
	 *              the parent.
	 * @exception SAXNotSupportedException
	 *              When the parent recognizes the feature name but cannot
	 *              determine its value at this time.
	 */
	public boolean getFeature(String name) throws SAXNotRecognizedException,
			SAXNotSupportedException {
		if (parent != null) {
			return parent.getFeature(name);
		} else {
			throw new SAXNotRecognizedException("Feature: " + name);
		}
	}

	/**
	 * Set the value of a property.
	 * 
	 * <p>
	 * This will always fail if the parent is null.
	 * </p>
	 * 
	 * @param name
	 *          The property name.
	 * @param value
	 *          The requested property value.
	 * @exception SAXNotRecognizedException
	 *              If the property value can't be assigned or retrieved from
	 *              the parent.
	 * @exception SAXNotSupportedException
	 *              When the parent recognizes the property name but cannot set
	 *              the requested value.
	 */
	public void setProperty(String name, Object value)
			throws SAXNotRecognizedException, SAXNotSupportedException {
		if (parent != null) {
			parent.setProperty(name, value);
		} else {
			throw new SAXNotRecognizedException("Property: " + name);
		}
	}

	/**
	 * Look up the value of a property.
	 * 
	 * <p>
	 * This will always fail if the parent is null.
	 * </p>
	 * 
	 * @param name
	 *          The property name.
	 * @return The current value of the property.
	 * @exception SAXNotRecognizedException
	 *              When the property value can't be assigned or retrieved from
	 *              the parent.
	 * @exception SAXNotSupportedException
	 *              When the parent recognizes the property name but cannot
	 *              determine its value at this time.
	 */
	public Object getProperty(String name) throws SAXNotRecognizedException,
			SAXNotSupportedException {
		if (parent != null) {
			return parent.getProperty(name);
		} else {
			throw new SAXNotRecognizedException("Property: " + name);
		}
	}

	/**
	 * Set the entity resolver. The given resolver is ignored; an
	 * XhtmlEntityResolver is always used instead.
	 * 
	 * @param resolver
	 *          Ignored.
	 * @see org.xml.sax.XMLReader#setEntityResolver
	 */
	public void setEntityResolver(EntityResolver resolver) {
		// The argument is ignored; any call, even with null, installs a new XhtmlEntityResolver.
		entityResolver = new XhtmlEntityResolver();
	}

	/**
	 * Get the current entity resolver.
	 * 
	 * @return The current entity resolver, or null if none was set.
	 * @see org.xml.sax.XMLReader#getEntityResolver
	 */
	public EntityResolver getEntityResolver() {
		return entityResolver;
	}

	/**
	 * Set the DTD event handler.
	 * 
	 * @param handler
	 *          The new DTD handler.
	 * @see org.xml.sax.XMLReader#setDTDHandler
	 */
	public void setDTDHandler(DTDHandler handler) {
		// Null is rejected, so once a handler is set it can only be replaced, not removed. The
		// same holds for the content and error handlers.
		if (handler == null)
			throw new NullPointerException("Null DTD handler");
		dtdHandler = handler;
	}

	/**
	 * Get the current DTD event handler.
	 * 
	 * @return The current DTD handler, or null if none was set.
	 * @see org.xml.sax.XMLReader#setDTDHandler
	 */
	public DTDHandler getDTDHandler() {
		return dtdHandler;
	}

	/**
	 * Set the content event handler.
	 * 
	 * @param handler
	 *          The new content handler.
	 * @see org.xml.sax.XMLReader#setContentHandler
	 */
	public void setContentHandler(ContentHandler handler) {
		if (handler == null)
			throw new NullPointerException("Null content handler");
		contentHandler = handler;
	}

	/**
	 * Get the current content event handler.
	 * 
	 * @return The current content handler, or null if none was set.
	 * @see org.xml.sax.XMLReader#getContentHandler
	 */
	public ContentHandler getContentHandler() {
		return contentHandler;
	}

	/**
	 * Set the error event handler.
	 * 
	 * @param handler
	 *          The new error handler.
	 * @see org.xml.sax.XMLReader#setErrorHandler
	 */
	public void setErrorHandler(ErrorHandler handler) {
		if (handler == null)
			throw new NullPointerException("Null error handler");
		errorHandler = handler;
	}

	/**
	 * Get the current error event handler.
	 * 
	 * @return The current error handler, or null if none was set.
	 * @see org.xml.sax.XMLReader#getErrorHandler
	 */
	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	/**
	 * Parse a document.
	 * 
	 * @param input
	 *          The input source for the document entity.
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 * @exception java.io.IOException
	 *              An IO exception from the parser, possibly from a byte stream
	 *              or character stream supplied by the application.
	 * @see org.xml.sax.InputSource
	 * @see #parse(java.lang.String)
	 * @see org.xml.sax.XMLReader#parse(org.xml.sax.InputSource)
	 */
	public void parse(InputSource input) throws SAXException, IOException {
		// Registers this filter as the parent's handlers before parsing so that every event passes
		// through it. This overwrites any handlers already on the parent.
		attachToParent();
		parent.parse(input);
	}

	/**
	 * Parse a document.
	 * 
	 * <p>
	 * This method is a shortcut for the common case of reading a document from
	 * a system identifier. It is the exact equivalent of the following:
	 * </p>
	 * 
	 * <pre>
	 * parse(new InputSource(systemID));
	 * </pre>
	 * 
	 * @param systemID
	 *          The system identifier (URI) of the document.
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 * @exception java.io.IOException
	 *              An IO exception from the parser, possibly from a byte stream
	 *              or character stream supplied by the application.
	 * @see #parse(org.xml.sax.InputSource)
	 * @see org.xml.sax.InputSource
	 * @see org.xml.sax.XMLReader#parse(java.lang.String)
	 */
	public void parse(String systemID) throws SAXException, IOException {
		parse(new InputSource(systemID));
	}

	/**
	 * Filter an external entity resolution.
	 * 
	 * @param publicId
	 *          The entity's public identifier, or null.
	 * @param systemId
	 *          The entity's system identifier.
	 * @return A new InputSource or null for the default.
	 * @exception org.xml.sax.SAXException
	 *              The client may throw an exception during processing.
	 * @exception java.io.IOException
	 *              The client may throw an I/O-related exception while
	 *              obtaining the new InputSource.
	 */
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		// Resolution always goes through an XhtmlEntityResolver, created here on first use if
		// setEntityResolver was never called.
		if (null == entityResolver) {
			entityResolver = new XhtmlEntityResolver();
		}
		return entityResolver.resolveEntity(publicId, systemId);
	}

	/**
	 * Filter a notation declaration event.
	 * 
	 * @param name
	 *          The notation name.
	 * @param publicId
	 *          The notation's public identifier, or null.
	 * @param systemId
	 *          The notation's system identifier, or null.
	 * @exception org.xml.sax.SAXException
	 *              The client may raise a processing exception.
	 */
	public void notationDecl(String name, String publicId, String systemId)
			throws SAXException {
		if (dtdHandler != null) {
			dtdHandler.notationDecl(name, publicId, systemId);
		}
	}

	/**
	 * Filter an unparsed entity declaration event.
	 * 
	 * @param name
	 *          The entity name.
	 * @param publicId
	 *          The entity's public identifier, or null.
	 * @param systemId
	 *          The entity's system identifier.
	 * @param notationName
	 *          The name of the associated notation.
	 * @exception org.xml.sax.SAXException
	 *              The client may raise a processing exception.
	 */
	public void unparsedEntityDecl(String name, String publicId,
			String systemId, String notationName) throws SAXException {
		if (dtdHandler != null) {
			dtdHandler
					.unparsedEntityDecl(name, publicId, systemId, notationName);
		}
	}

	/**
	 * Filter a new document locator event.
	 * 
	 * @param locator
	 *          The document locator object.
	 */
	public void setDocumentLocator(Locator locator) {
		if (contentHandler != null) {
			contentHandler.setDocumentLocator(locator);
		}
	}

	/**
	 * Filter a start document event.
	 * 
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 */
	public void startDocument() throws SAXException {
		prefixesDeclared = false;
		if (contentHandler != null) {
			contentHandler.startDocument();
		}
	}

	/**
	 * Filter an end document event.
	 * 
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 */
	public void endDocument() throws SAXException {
		if (contentHandler != null) {
			contentHandler.endDocument();
		}
	}

	/**
	 * Filter a start Namespace prefix mapping event.
	 * 
	 * @param prefix
	 *          The Namespace prefix.
	 * @param uri
	 *          The Namespace URI.
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 */
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		if (contentHandler != null) {
			contentHandler.startPrefixMapping(prefix, uri);
		}
	}

	/**
	 * Filter an end Namespace prefix mapping event.
	 * 
	 * @param prefix
	 *          The Namespace prefix.
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
		if (contentHandler != null) {
			contentHandler.endPrefixMapping(prefix);
		}
	}

	/**
	 * Filter a start element event.
	 * 
	 * @param uri
	 *          The element's Namespace URI name.
	 * @param localName
	 *          The element's local name.
	 * @param qName
	 *          The element's qualified (prefixed) name.
	 * @param atts
	 *          The element's attributes.
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// Runs before the first element is forwarded, so the lorsatia and rodiff mappings come
		// before the root start tag.
		declarePrefixes();
		if (contentHandler != null) {
			contentHandler.startElement(uri, localName,
					qName, atts);
		}
	}

	/**
	 * Filter an end element event.
	 * 
	 * @param uri
	 *          The element's Namespace URI name.
	 * @param localName
	 *          The element's local name.
	 * @param qName
	 *          The element's qualified (prefixed) name.
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (contentHandler != null) {
			contentHandler.endElement(uri, localName,
					qName);
		}
	}

	/**
	 * Filter a character data event. Inside a CDATA section the characters
	 * are buffered instead of being forwarded.
	 * 
	 * @param ch
	 *          An array of characters.
	 * @param start
	 *          The starting position in the array.
	 * @param length
	 *          The number of characters to use.
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 */
	public void characters(char ch[], int start, int length)
			throws SAXException {
		// CDATA text is held back here and sent as a single block in endCDATA, wrapped in
		// rodiff:cdata.
		if (inCdata) {
			cdataBuffer.append(ch, start, length);
		} else if (contentHandler != null) {
			contentHandler.characters(ch, start, length);
		}
	}

	/**
	 * Filter an ignorable whitespace event.
	 * 
	 * @param ch
	 *          An array of characters.
	 * @param start
	 *          The starting position in the array.
	 * @param length
	 *          The number of characters to use.
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 */
	public void ignorableWhitespace(char ch[], int start, int length)
			throws SAXException {
		if (contentHandler != null) {
			contentHandler.ignorableWhitespace(ch, start, length);
		}
	}

	/**
	 * Filter a processing instruction event.
	 * 
	 * @param target
	 *          The processing instruction target.
	 * @param data
	 *          The text following the target.
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 */
	public void processingInstruction(String target, String data)
			throws SAXException {
		// The prefixes must be declared before the synthetic element, because a processing
		// instruction may come before the root element.
		declarePrefixes();
		AttributesImpl attrs = new AttributesImpl();
		// word-by-word is set to false so the wrapped text is compared as one unit.
		attrs.addAttribute("http://www.lorsatia.com/ns/well-formed-delta-v1", "word-by-word", "lorsatia:word-by-word", "PCDATA", "false");
		startElement( "http://www.dallator.com/ns/diff/rodiff", "pi", "rodiff:pi", attrs );
		// Target and data are joined with one space, so the instruction's text is kept in the
		// element. For example, target "xml-stylesheet" with data "href='a.css'" gives
		// "xml-stylesheet href='a.css'".
		String data2 = target + " " + data;
		// This goes through this class's own characters method, so during a CDATA section the text
		// would go into the buffer.
		characters( data2.toCharArray(), 0, data2.length() );
		endElement( "http://www.dallator.com/ns/diff/rodiff", "pi", "rodiff:pi");
	}

	/**
	 * Goes through startPrefixMapping, which does nothing when no content handler is set, but the
	 * flag is still set.
	 */
	private void declarePrefixes() throws SAXException {
		if (!prefixesDeclared) {
			startPrefixMapping("lorsatia", "http://www.lorsatia.com/ns/well-formed-delta-v1");
			startPrefixMapping("rodiff", "http://www.dallator.com/ns/diff/rodiff");
			prefixesDeclared = true;
		}
	}

	/**
	 * Filter a skipped entity event.
	 * 
	 * @param name
	 *          The name of the skipped entity.
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 */
	public void skippedEntity(String name) throws SAXException {
		if (contentHandler != null) {
			contentHandler.skippedEntity(name);
		}
	}

	/**
	 * Filter a warning event.
	 * 
	 * @param e
	 *          The warning as a SAXParseException.
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 */
	public void warning(SAXParseException e) throws SAXException {
		// just swallow
	}

	/**
	 * Filter an error event.
	 * 
	 * @param e
	 *          The error as a SAXParseException.
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 */
	public void error(SAXParseException e) throws SAXException {
		if (errorHandler != null) {
			errorHandler.error(e);
		}
	}

	/**
	 * Filter a fatal error event.
	 * 
	 * @param e
	 *          The error as a SAXParseException.
	 * @exception org.xml.sax.SAXException
	 *              Any SAX exception, possibly wrapping another exception.
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		if (errorHandler != null) {
			errorHandler.fatalError(e);
		}
	}

	/**
	 * Attach this filter to the parent reader.
	 * 
	 * <p>
	 * This method is meant for internal use only: it attaches this filter to the
	 * parent as the various different handlers.
	 * </p>
	 */
	private void attachToParent() {
		// Parsing without a parent fails here with NullPointerException before any handler is
		// registered.
		if (parent == null) {
			throw new NullPointerException("No parent for filter");
		}
		parent.setEntityResolver(this);
		parent.setDTDHandler(this);
		parent.setContentHandler(this);
		parent.setErrorHandler(this);
		try {
			// Lexical events (comments, CDATA, DTD bounds) reach this class only if the parent
			// accepts this property. If it does not, the stack trace is printed and parsing goes
			// on without those conversions.
			parent.setProperty("http://xml.org/sax/properties/lexical-handler", this);
		} catch (SAXNotRecognizedException normal) {
			normal.printStackTrace();
		} catch (SAXNotSupportedException normal) {
			normal.printStackTrace();
		}
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
		// Comments inside the DTD are skipped and not forwarded in any form.
		if (!inDtd) {
			declarePrefixes();
			AttributesImpl attrs = new AttributesImpl();
			attrs.addAttribute("http://www.lorsatia.com/ns/well-formed-delta-v1", "word-by-word", "lorsatia:word-by-word", "PCDATA", "false");
			startElement( "http://www.dallator.com/ns/diff/rodiff", "comment", "rodiff:comment", attrs );
			// Text goes through characters, so a comment that arrives while inCdata is true is put
			// into the buffer instead.
			characters( ch, start, length );
			endElement("http://www.dallator.com/ns/diff/rodiff", "comment", "rodiff:comment" );
		}
	}

	public void endCDATA() throws SAXException {
		declarePrefixes();
		// inCdata must be cleared before the buffered text is sent, or the characters call below
		// would append it back into the buffer.
		inCdata = false;
		// Assumes startCDATA ran first; otherwise cdataBuffer is null, or still holds the previous
		// section.
		String data = cdataBuffer.toString();
			AttributesImpl attrs = new AttributesImpl();
			attrs.addAttribute("http://www.lorsatia.com/ns/well-formed-delta-v1", "word-by-word", "lorsatia:word-by-word", "PCDATA", "false");
			startElement( "http://www.dallator.com/ns/diff/rodiff", "cdata", "rodiff:cdata", attrs );
			// The section boundary is not forwarded to the content handler. Only the rodiff:cdata
			// element holding its text is sent.
			characters( data.toCharArray(), 0, data.length() );
			endElement("http://www.dallator.com/ns/diff/rodiff", "cdata", "rodiff:cdata" );
	}

	public void endDTD() throws SAXException {
		inDtd = false;
	}
	
	/**
	 * Entity boundaries are ignored and not forwarded.
	 */
	public void endEntity(String name) throws SAXException {
		
	}
	
	public void startCDATA() throws SAXException {
		inCdata = true;
		// A fresh buffer for each section, so text from earlier sections is not carried over.
		cdataBuffer = new StringBuffer();
	}

	public void startDTD(String name, String publicId, String systemId)
			throws SAXException {
		inDtd = true;
	}
	
	public void startEntity(String name) throws SAXException {
		
	}

}
