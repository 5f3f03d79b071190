/*
 * Lets code that expects an XMLReader consume a Saxon tree node. Each parse call copies the stored
 * node into a Saxon ContentHandlerProxy, which passes the events on as SAX calls to the handler
 * most recently given to setContentHandler. Either constructor builds the proxy's pipeline
 * configuration from a Saxon Configuration, given directly or taken from an XPath context.
 */
package com.lorsatia.transform;

import net.sf.saxon.Configuration;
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
import org.xml.sax.XMLReader;

/**
 * An XMLReader that pushes the SAX events of a NodeInfo
 * to its content handler; the input given to parse is ignored.
 */
public class NodeInfoXmlReader implements XMLReader {
    private ContentHandler handler;
    private NodeInfo source;
    /**
     * One proxy belongs to each reader and is reused by every parse call; setContentHandler
     * replaces its underlying handler.
     */
    private ContentHandlerProxy proxy = new ContentHandlerProxy();

    public NodeInfoXmlReader(NodeInfo source, XPathContext context) {
        proxy.setUnderlyingContentHandler(handler);
        Configuration config = context.getConfiguration();
        // The proxy gets a pipeline configuration from the same Saxon Configuration that the XPath
        // context uses.
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        proxy.setPipelineConfiguration(pipe);
        this.source = source;
    }

    /**
     * Does the same setup as the other constructor, for callers that hold a Configuration instead
     * of an XPathContext.
     */
    public NodeInfoXmlReader(NodeInfo source, Configuration config) {
        proxy.setUnderlyingContentHandler(handler);
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        proxy.setPipelineConfiguration(pipe);
        this.source = source;
    }
    public ContentHandler getContentHandler() { return handler; }

    /**
     * DTD, entity and error handlers, features and properties are not supported: the getters
     * return null or false, and the matching setters discard their arguments.
     */
    public DTDHandler getDTDHandler() { return null; }

    public EntityResolver getEntityResolver() {   return null; }

    public ErrorHandler getErrorHandler() {   return null; }

    public boolean getFeature(String name) { return false; }

    public Object getProperty(String name) { return null; }

    /**
     * The InputSource is never read. The node given at construction is copied with ALL_NAMESPACES,
     * between open and close on the proxy. A Saxon XPathException is wrapped as a SAXException to
     * fit the XMLReader signature.
     */
    public void parse(InputSource input) throws SAXException {
        try {
            proxy.open();
            source.copy(proxy, NodeInfo.ALL_NAMESPACES, 0);
            proxy.close();
        } catch(XPathException e) { throw new SAXException(e);  }
    }

    /**
     * The system id string is ignored as well; this.source is needed here because the parameter
     * hides the field.
     */
    public void parse(String source) throws SAXException {
        try {
            proxy.open();
            this.source.copy(proxy, NodeInfo.ALL_NAMESPACES, 0);
            proxy.close();
        } catch(XPathException e) { throw new SAXException(e);  }
    }

    /**
     * Updates both the handler that the getter returns and the proxy's target, so later parse
     * calls deliver events to the new handler.
     */
    public void setContentHandler(ContentHandler handle) { 
        this.handler=handle; 
        proxy.setUnderlyingContentHandler(handler);
    }

    public void setDTDHandler(DTDHandler handler) {  }

    public void setEntityResolver(EntityResolver resolver) { }

    public void setErrorHandler(ErrorHandler handler) { }

    public void setFeature(String name, boolean value)  { }

    public void setProperty(String name, Object value) { }
}
