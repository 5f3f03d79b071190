package com.lorsatia.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the primary and secondary inputs through their own XML readers and
 * passes both to the underlying {@code ParserCore}.
 */
class DelegatingXmlReader implements ConfigurableXmlReader {

  private XMLReader primaryReader;
  private XMLReader secondaryReader;
  private InputSource primaryInput;
  private InputSource secondaryInput;
  
  private ParserCore core;
  private ContentHandler contentHandler;
  private EntityResolver entityResolver = null;
  private DTDHandler dtdHandler = null;
  ErrorHandler errorHandler = null;
  
  DelegatingXmlReader(ParserCore core) {
    this.core = core;
    core.addErrorListener(new ErrorRelay(this));
  }
  
  public XMLReader getPrimaryReader() {
    return primaryReader;
  }

  public void setPrimaryReader(XMLReader primaryReader) {
    this.primaryReader = primaryReader;
  }

  public InputSource getPrimaryInput() {
    return primaryInput;
  }

  public void setPrimaryInput(InputSource primaryInput) {
    this.primaryInput = primaryInput;
  }

  public XMLReader getSecondaryReader() {
    return secondaryReader;
  }

  public void setSecondaryReader(XMLReader secondaryReader) {
    this.secondaryReader = secondaryReader;
  }

  public InputSource getSecondaryInput() {
    return secondaryInput;
  }

  public void setSecondaryInput(InputSource secondaryInput) {
    this.secondaryInput = secondaryInput;
  }

  public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    try {
      return core.getFeature(name);
    } catch (UnknownFeatureException ex) {
      throw new SAXNotRecognizedException(messages[0]+name+"");
    }
  }

  public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
    try {
      core.setFeature(name, value);
    } catch (UnknownFeatureException ex) {
      throw new SAXNotRecognizedException(messages[0]+name+"");
    }
  }

  public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    try {
      return core.getProperty(name);
    } catch (UnknownFeatureException ex) {
      throw new SAXNotRecognizedException(messages[1]+name+"");
    }
  }

  public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
    try {
      core.setProperty(name, value);
    } catch (UnknownFeatureException ex) {
      throw new SAXNotRecognizedException(messages[1]+name+"");
    }
  }

  public void setEntityResolver(EntityResolver resolver) {
    entityResolver = resolver;
  }

  public EntityResolver getEntityResolver() {
    return entityResolver;
  }

  public void setDTDHandler(DTDHandler handler) {
    dtdHandler = handler;
  }

  public DTDHandler getDTDHandler() {
    return dtdHandler;
  }

  public void setContentHandler(ContentHandler handler) {
    this.contentHandler = handler;
  }

  public ContentHandler getContentHandler() {
    return contentHandler;
  }

  public void setErrorHandler(ErrorHandler handler) {
    errorHandler = handler;
  }

  public ErrorHandler getErrorHandler() {
    return errorHandler;
  }
  
  public void addErrorListener(DeltaErrorHandler errorListener) {
    core.addErrorListener(errorListener);
  }

  public void parse(InputSource v) throws IOException , SAXException {
    if (errorHandler == null) {
      errorHandler = new DefaultHandler();
    }
    if (primaryReader == null) {
      try {
        primaryReader = newXmlReader();
      } catch (SAXException ex) {
        SAXParseException saxPE = new SAXParseException(messages[2], primaryInput.getPublicId(), primaryInput.getSystemId(), 0, 0, ex);
        errorHandler.fatalError(saxPE);
        throw saxPE;
      } catch (ParserConfigurationException ex) {
        SAXParseException saxPE = new SAXParseException(messages[2], primaryInput.getPublicId(), primaryInput.getSystemId(), 0, 0, ex);
        errorHandler.fatalError(saxPE);
        throw saxPE;
      }
    }
    if (secondaryReader == null) {
      try {
        secondaryReader = newXmlReader();
      } catch (SAXException ex) {
        SAXParseException saxPE = new SAXParseException(messages[2], secondaryInput.getPublicId(), secondaryInput.getSystemId(), 0, 0, ex);
        errorHandler.fatalError(saxPE);
        throw saxPE;
      } catch (ParserConfigurationException ex) {
        SAXParseException saxPE = new SAXParseException(messages[2], secondaryInput.getPublicId(), secondaryInput.getSystemId(), 0, 0, ex);
        errorHandler.fatalError(saxPE);
        throw saxPE;
      }
    }
   
    if((this.primaryInput==null) || (secondaryInput==null ))
      throw new SAXException(messages[3]);
    try {

      core.parse(new SAXSource(primaryReader, primaryInput),
          new SAXSource(secondaryReader, secondaryInput),
          new SAXResult(getContentHandler()));

    } catch (CodedException ex) {
      Throwable t = ex.getCause();
      SAXParseException saxPE;
      if (t == null) {
        saxPE = new SAXParseException(ex.getMessage(), null, ex);
        errorHandler.fatalError(saxPE);
        throw saxPE;

      } else if (t instanceof SAXParseException) {
        errorHandler.fatalError((SAXParseException) t);
        throw (SAXParseException) t;

      } else {
        saxPE = new SAXParseException(ex.getMessage(), null, ex);
        errorHandler.fatalError(saxPE);
        throw saxPE;
      }
    }
  }

  public void parse(String v) throws IOException , SAXException {
    InputSource in = new InputSource(v);
    parse(in);
    
  }

  private static XMLReader newXmlReader() throws SAXException, ParserConfigurationException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    try {
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (SAXException ignored) {
    } catch (ParserConfigurationException ignored) {
    }
    factory.setXIncludeAware(false);
    return factory.newSAXParser().getXMLReader();
  }
  
  private static final String[] messages={
    decodeString(decodeChars("")), // 0
    decodeString(decodeChars("")), // 1
    decodeString(decodeChars("")), // 2
    decodeString(decodeChars("")), // 3
  };
  private static char [] decodeChars(String in) {
    char[] temp = in.toCharArray();
    if (temp.length == 1) {
      temp[0]= (char)(temp[0]^'=');
     }
    return temp;
  }
  private static String decodeString(char [] chars) {
    char [] temp = chars;
    int mask = 0;
    for (int i=0; i<temp.length; i++) {
      switch(i%5) {
      case 0:
        mask = '{'; break;
      case 1:
        mask = 'A'; break;
      case 2:
        mask = '`'; break;
      case 3:
        mask = 26; break;
      default:
        mask = '='; break;
      }
      temp[i] = (char)(chars[i]^mask);
    }
    return new String(temp).intern();
  }
}
