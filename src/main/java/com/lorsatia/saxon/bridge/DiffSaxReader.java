/*
 * Presents a Saxon node as a SAX XMLReader: instead of parsing input, each parse call replays the
 * node given to the constructor as SAX events, through a ContentHandlerProxy, into the current
 * content handler. DTD handling, entity resolution, error handlers, features and properties are
 * ignored, and their getters report null or false.
 */
package com.lorsatia.saxon.bridge;

import java.io.IOException;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

class DiffSaxReader implements XMLReader {

    NodeInfo node;
    ContentHandler contentHandler;
    DTDHandler dtdHandler;
    EntityResolver entityResolver;

    ContentHandlerProxy proxy = new ContentHandlerProxy();

    public DiffSaxReader(NodeInfo source, XPathContext xpc){
        // No content handler has been set yet at this point, so setContentHandler must be called
        // before parse for events to reach a handler.
        proxy.setUnderlyingContentHandler(contentHandler);
        // The proxy's pipeline is built on the configuration of the given XPath context.
        PipelineConfiguration pc = new PipelineConfiguration(xpc.getConfiguration());
        pc.setConfiguration(xpc.getConfiguration());
        proxy.setPipelineConfiguration(pc);
        node = source;
    }

    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    public DTDHandler getDTDHandler() {
        return null;
    }

    public EntityResolver getEntityResolver() {
        return null;
    }

    public ErrorHandler getErrorHandler() {
        return null;
    }

    public boolean getFeature(String name) throws SAXNotRecognizedException,
            SAXNotSupportedException {
        return false;
    }

    public Object getProperty(String name) throws SAXNotRecognizedException,
            SAXNotSupportedException {
        return null;
    }

    /**
     * The InputSource is never read: the proxy is opened, the stored node is copied into it and
     * the proxy is closed, with any XPathException rethrown wrapped in a SAXException.
     */
    public void parse(InputSource input) throws IOException, SAXException {
        try {
            proxy.open();
            node.copy(proxy, 0x2, 0x0 );

            proxy.close();
        } catch (XPathException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Behaves exactly like the InputSource overload; the system identifier is ignored.
     */
    public void parse(String systemId) throws IOException, SAXException {
        try {
            proxy.open();
            node.copy(proxy, 0x2, 0x0 );
            proxy.close();
        } catch (XPathException e) {
            throw new SAXException(e);
        }
    }

    public void setContentHandler(ContentHandler handler) {
        // Both the field and the proxy are updated, so getContentHandler reports the handler that
        // parse will feed.
        contentHandler = handler;
        proxy.setUnderlyingContentHandler(contentHandler);
    }

    /**
     * This setter and those below discard their arguments.
     */
    public void setDTDHandler(DTDHandler handler) {
    }

    public void setEntityResolver(EntityResolver resolver) {
    }

    public void setErrorHandler(ErrorHandler handler) {
    }

    public void setFeature(String name, boolean value)
            throws SAXNotRecognizedException, SAXNotSupportedException {
    }

    public void setProperty(String name, Object value)
            throws SAXNotRecognizedException, SAXNotSupportedException {
    }

}
