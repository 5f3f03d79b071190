/*
 * Presents a WordInfilter as a SAX XMLFilter and as the set of handlers a parent reader reports
 * to, so it can sit anywhere an XMLFilter is expected in a reader chain. Each constructor turns on
 * the delegate's setisCharacterByCharacter flag before any parent is linked. Configuration,
 * parsing and event callbacks all reach the single WordInfilter held in the field. Handlers set
 * through this wrapper and handlers read back from it are therefore the delegate's own.
 */
package com.dallator.diff.filter;

import com.lorsatia.pipe.filters.dx2.wbw.WordInfilter;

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

/**
 * Wraps a WordInfilter and passes every XMLReader, handler and callback call straight
 * through to it. This class has no state of its own beyond that delegate.
 */
public class WordByWordFilter implements XMLFilter, EntityResolver, DTDHandler,
		ContentHandler, ErrorHandler {

	/**
	 * Created with the instance and never replaced, so every call on this wrapper, from any
	 * method, reaches the same delegate and shares its state.
	 */
	WordInfilter filter = new WordInfilter();

	
	public WordByWordFilter() {
		super();
		// Runs on every construction path, because the XMLReader constructor calls this() first,
		// so the flag is already set when setParent links a parent.
		filter.setisCharacterByCharacter(true);
	}

	
	public WordByWordFilter(XMLReader parent) {
		this();
		// A null parent is not forwarded, which leaves the delegate's parent as it was after
		// construction.
		if (null != parent) {
			setParent(parent);
		}
	}

	
	public XMLReader getParent() {
		return filter.getParent();
	}

	
	public void setParent(XMLReader parent) {
		filter.setParent(parent);
	}

	
	public ContentHandler getContentHandler() {
		return filter.getContentHandler();
	}

	
	public void setContentHandler(ContentHandler handler) {
		filter.setContentHandler(handler);
	}

	
	public DTDHandler getDTDHandler() {
		return filter.getDTDHandler();
	}

	
	public void setDTDHandler(DTDHandler handler) {
		filter.setDTDHandler(handler);
	}

	
	public EntityResolver getEntityResolver() {
		return filter.getEntityResolver();
	}

	
	public void setEntityResolver(EntityResolver resolver) {
		filter.setEntityResolver(resolver);
	}

	
	public ErrorHandler getErrorHandler() {
		return filter.getErrorHandler();
	}

	
	public void setErrorHandler(ErrorHandler handler) {
		filter.setErrorHandler(handler);
	}

	
	public boolean getFeature(String name) throws SAXNotRecognizedException,
			SAXNotSupportedException {
		return filter.getFeature(name);
	}

	
	public void setFeature(String name, boolean value)
			throws SAXNotRecognizedException, SAXNotSupportedException {
		filter.setFeature(name, value);
	}

	
	public Object getProperty(String id) throws SAXNotRecognizedException,
			SAXNotSupportedException {
		return filter.getProperty(id);
	}

	
	public void setProperty(String id, Object val)
			throws SAXNotRecognizedException, SAXNotSupportedException {
		filter.setProperty(id, val);
	}

	
	/**
	 * Both parse overloads go straight to the delegate. Nothing here attaches this wrapper to the
	 * parent, so its own callback methods run only if some reader has been given this object as a
	 * handler.
	 */
	public void parse(InputSource source) throws IOException, SAXException {
		filter.parse(source);
	}

	
	public void parse(String systemId) throws IOException, SAXException {
		filter.parse(systemId);
	}

	
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		// Entity resolution is left entirely to the delegate; no resolver is substituted here.
		return filter.resolveEntity(publicId, systemId);
	}

	
	public void notationDecl(String name, String publicId, String systemId)
			throws SAXException {
		filter.notationDecl(name, publicId, systemId);

	}

	
	public void unparsedEntityDecl(String name, String publicId, String systemId,
			String notationName) throws SAXException {

		filter.unparsedEntityDecl(name, publicId, systemId, notationName);
	}

	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		filter.characters(ch, start, length);
	}

	
	public void endDocument() throws SAXException {
		filter.endDocument();

	}

	
	public void endElement(String uri, String localname, String name)
			throws SAXException {
		filter.endElement(uri, localname, name);
	}

	
	public void endPrefixMapping(String prefix) throws SAXException {
		filter.endPrefixMapping(prefix);
	}

	
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		filter.ignorableWhitespace(ch, start, length);

	}

	
	public void processingInstruction(String target, String data)
			throws SAXException {
		filter.processingInstruction(target, data);
	}

	
	public void setDocumentLocator(Locator locator) {
		filter.setDocumentLocator(locator);
	}

	
	public void skippedEntity(String name) throws SAXException {
		filter.skippedEntity(name);

	}

	
	public void startDocument() throws SAXException {
		filter.startDocument();
	}

	
	public void startElement(String uri, String localname, String name,
			Attributes attributes) throws SAXException {
		// Attributes are passed on as received, with no copy or change made by this wrapper.
		filter.startElement(uri, localname, name, attributes);
	}

	
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		filter.startPrefixMapping(prefix, uri);
	}

	
	public void error(SAXParseException e) throws SAXException {
		filter.error(e);
	}

	
	public void fatalError(SAXParseException e) throws SAXException {
		filter.fatalError(e);
	}

	
	public void warning(SAXParseException e) throws SAXException {
		// Warnings go to the delegate as well, unlike RodiffMarkupFilter, which drops them.
		filter.warning(e);
	}

}
