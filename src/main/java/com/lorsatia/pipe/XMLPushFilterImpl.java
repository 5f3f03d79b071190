/*
 * Forwards every SAX callback unchanged to the handler of its kind, so a subclass overrides only
 * the callbacks it wants to change and calls super to pass events on. setResult chooses the
 * output. A SAXResult supplies its ContentHandler and LexicalHandler plus an optional DTDHandler
 * and DeclHandler, while any other Result gets an identity TransformerHandler. Until setResult
 * succeeds the handler fields are null and every event is dropped, because each callback checks
 * only the one handler it uses.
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
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * This class acts as an interface between an XMLPushFilter and the SAX2 ContentHandlers that in turn pass the data.
 * 
 */
public abstract class XMLPushFilterImpl implements XMLPushFilter {
  
  /**
   * Sets the handlers that will process startElement and other callback events.
   * A SAXResult supplies its handlers directly; any other result is wrapped in a TransformerHandler.
   * @param result the result to send the events to
   */
  public void setResult(Result result)  throws IllegalArgumentException {
    // Null is rejected before any field changes, so the previous handlers stay in place.
    if (result == null) {
      throw new IllegalArgumentException("result must not be null");
    }
    
    // A SAXResult supplies the handlers directly. Any other Result is fed through an identity
    // TransformerHandler below. The handlers of an earlier result are not kept.
    dtdHandler = null;
    declHandler = null;
    if (result instanceof SAXResult) {
      contentHandler = ((SAXResult)result).getHandler();
      if (contentHandler == null) {
        throw new IllegalArgumentException("Could not obtain a ContentHandler from the provided SAXResult");
      }
      lexicalHandler = ((SAXResult)result).getLexicalHandler();
      // With no separate LexicalHandler the content handler must serve as one. If this throws,
      // contentHandler already holds the new handler while the DTD and declaration handlers are
      // null.
      if (lexicalHandler == null) {
        if (contentHandler instanceof LexicalHandler) {
          lexicalHandler = (LexicalHandler)contentHandler;
        } else {
          throw new IllegalArgumentException("The ContentHandler obtained from the provided SAXResult is not a LexicalHandler");
        }
      } 
      // The DTDHandler and DeclHandler are optional. A SAXResult handler that lacks either
      // interface just leaves that handler null, so its events are dropped.
      if (contentHandler instanceof DTDHandler) {
      
        dtdHandler = (DTDHandler)contentHandler;
      }
      
      if (contentHandler instanceof DeclHandler) {
        declHandler = (DeclHandler)contentHandler;
      }
      

    } else {
      // Each call builds a new factory and identity handler. declHandler is not set on this
      // branch, so element, attribute and entity declarations are dropped for results that are not
      // SAXResults.
      TransformerFactory tf = TransformerFactory.newInstance();
      TransformerHandler transHandler = null;
      
      if ( !tf.getFeature(SAXTransformerFactory.FEATURE) ) {
        // Failures become Error, outside the declared IllegalArgumentException.
        throw new Error("Transformer does not support SAX subtype");
      } else {
        SAXTransformerFactory stf = (SAXTransformerFactory)tf;
        try {
          transHandler = stf.newTransformerHandler();
        } catch (TransformerConfigurationException e) {
          throw new Error(e);
        }
        transHandler.setResult(result);
        // These casts cannot fail, since TransformerHandler extends ContentHandler, LexicalHandler
        // and DTDHandler.
        contentHandler = (ContentHandler)transHandler;
        lexicalHandler = (LexicalHandler)transHandler;
        dtdHandler = (DTDHandler)transHandler;
      }
    }
    
  }


  /**{@inheritDoc}*/
  public void setDocumentLocator(Locator locator) {
    // Content callbacks check only contentHandler, so before a successful setResult they do
    // nothing.
    if (contentHandler != null) {
      contentHandler.setDocumentLocator(locator);
    }
  }

  /**{@inheritDoc}*/
  public void startDocument() throws SAXException {
    if (contentHandler != null) {
      contentHandler.startDocument();
    }
  }

  /**{@inheritDoc}*/
  public void endDocument() throws SAXException {
    if (contentHandler != null) {
      contentHandler.endDocument();
    }
  }

  /**{@inheritDoc}*/
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (contentHandler != null) {
      contentHandler.startPrefixMapping(prefix, uri);
    }
  }

  /**{@inheritDoc}*/
  public void endPrefixMapping(String prefix) throws SAXException {
    if (contentHandler != null) {
      contentHandler.endPrefixMapping(prefix);
    }
  }

  /**{@inheritDoc}*/
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    if (contentHandler != null) {
      contentHandler.startElement(uri, localName, qName, atts);
    }
  }

  /**{@inheritDoc}*/
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (contentHandler != null) {
      contentHandler.endElement(uri, localName, qName);
    }
  }

  /**{@inheritDoc}*/
  public void characters(char[] ch, int start, int length) throws SAXException {
    // The range from start to start plus length is passed on as received. No copy is made here, so
    // the handler sees the caller's buffer.
    if (contentHandler != null) {
      contentHandler.characters(ch, start, length);
    }
  }

  /**{@inheritDoc}*/
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    if (contentHandler != null) {
      contentHandler.ignorableWhitespace(ch, start, length);
    }
  }

  /**{@inheritDoc}*/
  public void processingInstruction(String target, String data) throws SAXException {
    if (contentHandler != null) {
      contentHandler.processingInstruction(target, data);
    }
  }

  /**{@inheritDoc}*/
  public void skippedEntity(String name) throws SAXException {
    if (contentHandler != null) {
      contentHandler.skippedEntity(name);
    }
  }

  /**{@inheritDoc}*/
  public void comment(char[] ch, int start, int length) throws SAXException {
    // Lexical callbacks use lexicalHandler, which setResult never leaves null once it returns
    // normally.
    if (lexicalHandler != null) {
      lexicalHandler.comment(ch, start, length);
    }
  }  
  
  /**{@inheritDoc}*/
  public void startDTD(String name, String publicId, String systemId) throws SAXException {
    // startDTD and endDTD go to lexicalHandler, while the declarations between them are split
    // between declHandler and dtdHandler. A SAXResult handler with only some of these interfaces
    // therefore receives only part of the DTD.
    if (lexicalHandler != null) {
      lexicalHandler.startDTD(name, publicId, systemId);
    }
  }  
  
  /**{@inheritDoc}*/
  public void endDTD() throws SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.endDTD();
    }
  }
  
  /**{@inheritDoc}*/
  public void startEntity(String name) throws SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.startEntity(name);
    }
  }

  /**{@inheritDoc}*/
  public void endEntity(String name) throws SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.endEntity(name);
    }
  }

  /**{@inheritDoc}*/
  public void startCDATA() throws SAXException {
    // startCDATA and endCDATA only mark boundaries. The text inside them arrives through
    // characters on the content handler.
    if (lexicalHandler != null) {
      lexicalHandler.startCDATA();
    }
  }

  /**{@inheritDoc}*/
  public void endCDATA() throws SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.endCDATA();
    }
  }
  
  /**{@inheritDoc}*/
  public void notationDecl(String name, String publicId, String systemId) throws SAXException {
    // Reached only when the output handler implements DTDHandler, or through the identity
    // TransformerHandler.
    if (dtdHandler != null) {
      dtdHandler.notationDecl(name, publicId, systemId);
    }
  }
  
  /**{@inheritDoc}*/
  public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
      throws SAXException {
    if (dtdHandler != null) {
      dtdHandler.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
  }

  /**{@inheritDoc}*/
  public void attributeDecl(String eName, String aName, String type, String mode, String value) throws SAXException {
    // Declarations reach only a SAXResult handler that implements DeclHandler. For other results
    // this field stays null.
    if (declHandler != null) {
      declHandler.attributeDecl(eName, aName, type, mode, value);
    }
  }

  /**{@inheritDoc}*/
  public void elementDecl(String name, String model) throws SAXException {
    if (declHandler != null) {
      declHandler.elementDecl(name, model);
    }
  }

  /**{@inheritDoc}*/
  public void externalEntityDecl(String name, String publicId, String systemId) throws SAXException {
    if (declHandler != null) {
      declHandler.externalEntityDecl(name, publicId, systemId);
    }
  }

  /**{@inheritDoc}*/
  public void internalEntityDecl(String name, String value) throws SAXException {
    if (declHandler != null) {
      declHandler.internalEntityDecl(name, value);
    }
  }
  
  /**
   * Output handlers chosen by setResult. Each is replaced or cleared on every successful call.
   */
  private ContentHandler contentHandler;
  private LexicalHandler  lexicalHandler;
  private DTDHandler      dtdHandler;
  private DeclHandler     declHandler;
    
}
