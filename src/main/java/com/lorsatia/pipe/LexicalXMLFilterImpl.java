/*
 * Sits between a parent reader and downstream handlers, forwarding lexical and declaration events
 * as well as the content events that XMLFilterImpl already relays. The two downstream handlers
 * live in this filter's own fields, set and read through setProperty and getProperty, and are
 * never passed to the parent. Instead, parse hands the parent this filter itself as its lexical
 * and declaration handler, so the parent's events come into the callback methods below, which
 * relay them to the stored handler. An event whose handler is unset is dropped.
 */
package com.lorsatia.pipe;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * An XMLFilterImpl that also passes on lexical and declaration events. The downstream
 * handlers are set through the standard SAX properties, with or without a parent; when
 * parsing, the filter registers itself as the parent's lexical and declaration handler.
 */
public class LexicalXMLFilterImpl extends XMLFilterImpl implements LexicalHandler, DeclHandler {

  /**
   * These standard SAX property names are intercepted by setProperty and getProperty instead of
   * being forwarded to the parent.
   */
  private static final String LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";
  private static final String DECL_HANDLER = "http://xml.org/sax/properties/declaration-handler";

  /**
   * Null until set through setProperty; while null, the matching events are dropped.
   */
  private LexicalHandler lexicalHandler;
  private DeclHandler declHandler;

  public LexicalXMLFilterImpl() {
  }

  /**
   * Sets the parent and lets the filter configure it.
   */
  @Override
  public void setParent(XMLReader parent) {
    super.setParent(parent);
    // super.setParent has already run, so the parent stays set even if this hook fails; its
    // checked SAX exceptions can't pass through setParent and are rethrown as
    // IllegalArgumentException.
    try {
      configureParentXmlReader(parent, parent instanceof XMLFilter);
    } catch (SAXException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Hook called when a parent reader is set.
   * @param parent the parent reader
   * @param isInCascade whether the parent is itself a filter
   */
  protected void configureParentXmlReader(XMLReader parent, boolean isInCascade)
      throws SAXNotRecognizedException, SAXNotSupportedException {
  }

  @Override
  public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
    // Other property names go to XMLFilterImpl, which forwards them to the parent.
    if (LEXICAL_HANDLER.equals(name)) {
      lexicalHandler = (LexicalHandler) value;
    } else if (DECL_HANDLER.equals(name)) {
      declHandler = (DeclHandler) value;
    } else {
      super.setProperty(name, value);
    }
  }

  @Override
  public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    if (LEXICAL_HANDLER.equals(name)) {
      return lexicalHandler;
    } else if (DECL_HANDLER.equals(name)) {
      return declHandler;
    }
    return super.getProperty(name);
  }

  @Override
  public void parse(InputSource input) throws SAXException, IOException {
    // Registration is repeated on every parse and replaces whatever handler the parent had for
    // these properties; with no parent nothing is registered here.
    XMLReader parent = getParent();
    if (parent != null) {
      registerWithParent(parent, LEXICAL_HANDLER);
      registerWithParent(parent, DECL_HANDLER);
    }
    super.parse(input);
  }

  /**
   * A parent that doesn't recognise or support a property is not an error: parsing goes on and
   * that kind of event simply never arrives.
   */
  private void registerWithParent(XMLReader parent, String property) {
    try {
      parent.setProperty(property, this);
    } catch (SAXNotRecognizedException e) {
      // the parent gives no such events
    } catch (SAXNotSupportedException e) {
      // the parent gives no such events
    }
  }

  /**
   * Each lexical callback below passes its arguments on unchanged.
   */
  public void startDTD(String name, String publicId, String systemId) throws SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.startDTD(name, publicId, systemId);
    }
  }

  public void endDTD() throws SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.endDTD();
    }
  }

  public void startEntity(String name) throws SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.startEntity(name);
    }
  }

  public void endEntity(String name) throws SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.endEntity(name);
    }
  }

  public void startCDATA() throws SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.startCDATA();
    }
  }

  public void endCDATA() throws SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.endCDATA();
    }
  }

  public void comment(char[] ch, int start, int length) throws SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.comment(ch, start, length);
    }
  }

  /**
   * Each declaration callback below passes its arguments on unchanged.
   */
  public void elementDecl(String name, String model) throws SAXException {
    if (declHandler != null) {
      declHandler.elementDecl(name, model);
    }
  }

  public void attributeDecl(String eName, String aName, String type, String mode, String value)
      throws SAXException {
    if (declHandler != null) {
      declHandler.attributeDecl(eName, aName, type, mode, value);
    }
  }

  public void internalEntityDecl(String name, String value) throws SAXException {
    if (declHandler != null) {
      declHandler.internalEntityDecl(name, value);
    }
  }

  public void externalEntityDecl(String name, String publicId, String systemId) throws SAXException {
    if (declHandler != null) {
      declHandler.externalEntityDecl(name, publicId, systemId);
    }
  }
}
