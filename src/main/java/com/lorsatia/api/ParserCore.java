package com.lorsatia.api;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * The comparator of two XML documents: it writes a delta document, or says whether the two
 * are equal. {@link #newInstance()} gives one.
 */
public abstract class ParserCore {

  /**
   * @return a new comparator
   */
  public static ParserCore newInstance() {
    // Each call builds a new comparator; nothing is shared between calls.
    return new XmlComparator();
  }

  /**
   * @return an XMLReader whose parse compares this comparator's two inputs and reports the
   *         delta as its SAX events
   */
  public ConfigurableXmlReader newXmlReader() {
    // The reader is built around this instance, so it is tied to this comparator.
    return new DelegatingXmlReader(this);
  }

  public abstract DeltaErrorHandler getErrorHandler();

  public abstract void setErrorHandler(DeltaErrorHandler handler);

  public abstract void setFeature(String name, boolean value) throws UnknownFeatureException;

  public abstract boolean getFeature(String name) throws UnknownFeatureException;

  public abstract void setProperty(String name, Object value) throws UnknownFeatureException;

  public abstract Object getProperty(String name) throws UnknownFeatureException;

  /**
   * Hands a licence key to the comparator.
   */
  public abstract void applyTokens(long[] tokens) throws CodedException;

  /**
   * Compares two documents and writes their delta.
   */
  public abstract void compare(Source in1, Source in2, Result result) throws CodedException;

  /**
   * @return whether the two documents are equal
   */
  public abstract boolean compareEqual(Source in1, Source in2) throws CodedException;

  /**
   * The same as {@link #compare(Source, Source, Result)}.
   */
  public void parse(Source in1, Source in2, Result result) throws CodedException {
    // This only delegates, so a subclass that overrides compare changes parse as well.
    compare(in1, in2, result);
  }

  /**
   * Sets the handler that the comparator reports its warnings and errors to.
   */
  public void addErrorListener(DeltaErrorHandler errorListener) {
    // This goes through setErrorHandler, so whatever that does with an earlier handler also
    // happens here.
    setErrorHandler(errorListener);
  }
}
