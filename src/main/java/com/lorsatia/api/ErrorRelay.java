package com.lorsatia.api;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

//package-private
class ErrorRelay implements DeltaErrorHandler {

  private boolean enabled;
  final DelegatingXmlReader owner;
  
  ErrorRelay(DelegatingXmlReader owner) {
    this.owner = owner;
    enabled = false;
  }
  
  public void onError(CodedException ex) throws CodedException {
    try {
      final SAXParseException saxPE = new SAXParseException(ex.getMessage(), null, ex);
      owner.errorHandler.error(saxPE);
    } catch (SAXException ignored) {
    }
    throw ex;
  }

  public void onFatalError(CodedException ex) throws CodedException {
    try {
      final SAXParseException saxPE = new SAXParseException(ex.getMessage(), null, ex);
      owner.errorHandler.fatalError(saxPE);
    } catch (SAXException ignored) {
    }
    throw ex;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void onWarning(CodedException ex) throws CodedException {
    try {
      final SAXParseException saxPE = new SAXParseException(ex.getMessage(), null, ex);
      owner.errorHandler.warning(saxPE);
    } catch (SAXException ignored) {
    }
  }
  
}
