/*
 * Wraps an XMLFilterImpl so that SAX events can be pushed into it through the XMLPushFilter
 * interface. Each constructor fixes the wrapped filter and, optionally, a separate LexicalHandler
 * that receives comment, DTD, entity and CDATA events. setResult must be called before events are
 * pushed. It resolves the output handlers from the given Result and installs them on the wrapped
 * filter, so pushed events flow from the adapter through the filter to the result. Content and
 * DTDHandler events go to the filter and lexical events to the lexical filter, while declaration
 * events go to the filter only when it implements DeclHandler.
 */
package com.lorsatia.pipe;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This class adapts an XMLFilterImpl (which is a pull filter and implements ContentHandler, XMLReader and XMLFilter) such
 * that it is controlled through an XMLPushFilter interface. 
 * 
 */
public class XMLPushFilterAdapter implements XMLPushFilter {
  
  /**
   * Leaves both filters null. Every forwarding method checks for null, so an instance built this
   * way would drop every event, and setResult would only record handlers.
   */
  private XMLPushFilterAdapter() {
    super();
  }
  
  @SuppressWarnings("javadoc")
  public XMLPushFilterAdapter(XMLFilterImpl underlyingFilter) {
    this.underlyingFilter = underlyingFilter;
    // Lexical events reach the filter only when it implements LexicalHandler. Otherwise
    // lexicalFilter stays null, the lexical callbacks below do nothing, and setResult skips the
    // lexical-handler property.
    if (underlyingFilter instanceof LexicalHandler) {
      lexicalFilter = (LexicalHandler)underlyingFilter;
    }    
  }

  @SuppressWarnings("javadoc")
  public XMLPushFilterAdapter(XMLFilterImpl underlyingFilter, LexicalHandler lexicalFilter) {
    // The lexical filter may be a different object from the filter, or null. setResult still sets
    // the lexical-handler property on the wrapped filter itself, not on this lexical filter.
    this.underlyingFilter = underlyingFilter;
    this.lexicalFilter    = lexicalFilter;
  }

  /**
   * Every LexicalXMLFilterImpl is also assigned here as the lexical filter, so lexical events are always
   * forwarded to it.
   */
  @SuppressWarnings("javadoc")
  public XMLPushFilterAdapter(LexicalXMLFilterImpl underlyingFilter) {
    this.underlyingFilter = underlyingFilter;
    this.lexicalFilter    = underlyingFilter;
  }
  
  @SuppressWarnings("javadoc")
  public XMLFilterImpl getUnderlyingFilter() {
    return underlyingFilter;
  }
    
  /**
   * Rejects null, then picks the handlers. A SAXResult must yield a ContentHandler and a
   * LexicalHandler (its own, or the content handler if that implements one), and gives a
   * DTDHandler only when the content handler implements it. Any other Result, such as a
   * StreamResult, is fed through a new identity TransformerHandler that serves all three roles.
   */
  public void setResult(Result result)  throws IllegalArgumentException {
    if (result == null) {
      throw new IllegalArgumentException("result must not be null");
    }

    if (result instanceof SAXResult) {
      contentHandler = ((SAXResult)result).getHandler();
      if (contentHandler == null) {
        throw new IllegalArgumentException("Could not obtain a ContentHandler from the provided SAXResult");
      }
      lexicalHandler = ((SAXResult)result).getLexicalHandler();
      if (lexicalHandler == null) {
        if (contentHandler instanceof LexicalHandler) {
          lexicalHandler = (LexicalHandler)contentHandler;
        } else {
          throw new IllegalArgumentException("The ContentHandler obtained from the provided SAXResult is not a LexicalHandler");
        }
      } 
      // Cleared first so that a DTDHandler from an earlier result is not kept when the new content
      // handler lacks one.
      dtdHandler = null;
      if (contentHandler instanceof DTDHandler) {
      
        dtdHandler = (DTDHandler)contentHandler;
      }

    } else {
      // A fresh factory is made on each call. newTransformerHandler without a stylesheet gives an
      // identity transform that writes the events it receives to the result.
      TransformerFactory tf = TransformerFactory.newInstance();
      TransformerHandler transHandler = null;
      
      if ( !tf.getFeature(SAXTransformerFactory.FEATURE) ) {
        // Configuration failures surface as Error rather than a checked exception, since the
        // method declares only IllegalArgumentException.
        throw new Error("Transformer does not support SAX subtype");
      } else {
        SAXTransformerFactory stf = (SAXTransformerFactory)tf;
        try {
          transHandler = stf.newTransformerHandler();
        } catch (TransformerConfigurationException e) {
          throw new Error(e);
        }
        transHandler.setResult(result);
        contentHandler = (ContentHandler)transHandler;
        lexicalHandler = (LexicalHandler)transHandler;
        dtdHandler = (DTDHandler)transHandler;
      }
    }
    
    // Replaces the filter's outputs from this point on. dtdHandler may be null here when the
    // handler of a SAXResult is not a DTDHandler.
    if (underlyingFilter != null) {
      underlyingFilter.setContentHandler(contentHandler);
      underlyingFilter.setDTDHandler(dtdHandler);
    }
        
    // The lexical handler is set through the standard SAX property, because XMLFilterImpl has no
    // setter of its own for it. This is done only when a lexical filter exists. A plain XMLFilterImpl
    // without a parent knows no such property: it passes no lexical events on, so none are lost.
    if (lexicalFilter != null) {
      try {
        underlyingFilter.setProperty("http://xml.org/sax/properties/lexical-handler", lexicalHandler);
      } catch (SAXNotSupportedException e) {
        // A handler value that is recognized but rejected is always fatal.
        throw new Error(e);
      } catch (SAXNotRecognizedException e) {
        if (underlyingFilter.getParent() != null) {
          throw new Error(e);
        }
      }
    }
    
  }


  /**
   * Content events are passed to the filter's own ContentHandler callbacks, which apply the
   * filter's logic and forward to the handler installed by setResult. These forwarders are final,
   * so subclasses cannot bypass the filter.
   */
  public final void setDocumentLocator(Locator locator) {
    if (underlyingFilter != null) {
      underlyingFilter.setDocumentLocator(locator);
    }
  }

  public final void startDocument() throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.startDocument();
    }
  }

  public final void endDocument() throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.endDocument();
    }
  }

  public final void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.startPrefixMapping(prefix, uri);
    }
  }

  public final void endPrefixMapping(String prefix) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.endPrefixMapping(prefix);
    }
  }

  public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.startElement(uri, localName, qName, atts);
    }
  }

  public final void endElement(String uri, String localName, String qName) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.endElement(uri, localName, qName);
    }
  }

  public final void characters(char[] ch, int start, int length) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.characters(ch, start, length);
    }
  }

  public final void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.ignorableWhitespace(ch, start, length);
    }
  }

  public final void processingInstruction(String target, String data) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.processingInstruction(target, data);
    }
  }

  public final void skippedEntity(String name) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.skippedEntity(name);
    }
  }

  /**
   * Lexical forwarders go to lexicalFilter, which may not be the wrapped filter, and unlike the
   * content forwarders they are not final.
   */
  public void comment(char[] ch, int start, int length) throws SAXException {
    if (lexicalFilter != null) {
      lexicalFilter.comment(ch, start, length);
    }
  }  
                        
  public void startDTD(String name, String publicId, String systemId) throws SAXException {
    if (lexicalFilter != null) {
      lexicalFilter.startDTD(name, publicId, systemId);
    }
  }  
  
  public void endDTD() throws SAXException {
    if (lexicalFilter != null) {
      lexicalFilter.endDTD();
    }
  }
                                    
  public void startEntity(String name) throws SAXException {
    if (lexicalFilter != null) {
      lexicalFilter.startEntity(name);
    }
  }

  public void endEntity(String name) throws SAXException {
    if (lexicalFilter != null) {
      lexicalFilter.endEntity(name);
    }
  }
  
  public void startCDATA() throws SAXException {
    if (lexicalFilter != null) {
      lexicalFilter.startCDATA();
    }
  }

  public void endCDATA() throws SAXException {
    if (lexicalFilter != null) {
      lexicalFilter.endCDATA();
    }
  }

  /**
   * Notation and unparsed-entity events use the DTDHandler methods that XMLFilterImpl implements.
   */
  public final void notationDecl(String name, String publicId, String systemId) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.notationDecl(name, publicId, systemId);
    }
  }

  public final void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
    throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
  }

  /**
   * Declaration events are delivered only when the wrapped filter implements DeclHandler, and
   * otherwise they are dropped without notice. lexicalFilter is not consulted here.
   */
  public void attributeDecl(String eName, String aName, String type, String mode, String value) throws SAXException {
    if (underlyingFilter != null) {
      if (underlyingFilter instanceof DeclHandler) {
        ((DeclHandler)underlyingFilter).attributeDecl(eName, aName, type, mode, value);
      }
    }
  }
  
  public void elementDecl(String name, String model) throws SAXException {
    if (underlyingFilter != null) {
      if (underlyingFilter instanceof DeclHandler) {
        ((DeclHandler)underlyingFilter).elementDecl(name, model);
      }
    }
  }
  
  public void externalEntityDecl(String name, String publicId, String systemId) throws SAXException {
    if (underlyingFilter != null) {
      if (underlyingFilter instanceof DeclHandler) {
        ((DeclHandler)underlyingFilter).externalEntityDecl(name, publicId, systemId);
      }
    }
  }
  
  public void internalEntityDecl(String name, String value) throws SAXException {
    if (underlyingFilter != null) {
      if (underlyingFilter instanceof DeclHandler) {
        ((DeclHandler)underlyingFilter).internalEntityDecl(name, value);
      }
    }
  }
  
  /**
   * Output handlers resolved by setResult. They are read only inside that method, which installs
   * them on the filter.
   */
  private ContentHandler contentHandler;
  private LexicalHandler  lexicalHandler;
  private DTDHandler      dtdHandler;
  
  /**
   * Set by a constructor. It is null only through the private constructor or a null argument.
   */
  private XMLFilterImpl   underlyingFilter;
  private LexicalHandler  lexicalFilter;
    
}
