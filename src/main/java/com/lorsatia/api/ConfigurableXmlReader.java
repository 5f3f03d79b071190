package com.lorsatia.api;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * An XMLReader that reads a primary and a secondary input, each through its own XMLReader. 
 * 
 */
public interface ConfigurableXmlReader extends XMLReader {

  /**
   * Gets the primary XMLReader.
   * 
   * @return XMLReader.
   */
  public abstract XMLReader getPrimaryReader();

  /**
   * Sets the primary XMLReader.
   * 
   * @param primaryReader of XMLReader.
   */
  public abstract void setPrimaryReader(XMLReader primaryReader);

   /**
   * Gets the InputSource of the primary XMLReader.
   * 
   * @return The InputSource of the primary XMLReader.
   */
  public abstract InputSource getPrimaryInput();

  /**
   * Sets the InputSource of the primary XMLReader.
   * 
   * @param primaryInput of InputSource.
   */
  public abstract void setPrimaryInput(InputSource primaryInput);

  /**
   * Gets the secondary XMLReader.
   * 
   * @return XMLReader.
   */
  public abstract XMLReader getSecondaryReader();

  /**
   * Sets the secondary XMLReader.
   * 
   * @param secondaryReader
   */
  public abstract void setSecondaryReader(XMLReader secondaryReader);

  /**
   * Gets the InputSource of the secondary XMLReader.
   * 
   * @return InputSource.
   */
  public abstract InputSource getSecondaryInput();

  /**
   * Sets the InputSource of the secondary XMLReader.
   * 
   * @param secondaryInput of InputSource.
   */
  public abstract void setSecondaryInput(InputSource secondaryInput);
  
  /**
   * Adds an object that handles reportable error events.
   *
   */
  public abstract void addErrorListener(DeltaErrorHandler errorListener);

}
