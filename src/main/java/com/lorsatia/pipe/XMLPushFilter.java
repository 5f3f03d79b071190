package com.lorsatia.pipe;

import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * A filter driven by pushed SAX events, which it writes to a {@link Result}.
 */
public interface XMLPushFilter extends ContentHandler, LexicalHandler, DTDHandler, DeclHandler {

  /**
   * Sets where the filtered events go.
   * @param result a SAXResult, or any Result that an identity transformer can write
   */
  void setResult(Result result) throws IllegalArgumentException;
}
