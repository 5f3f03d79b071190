package com.lorsatia.diff.process;

import com.lorsatia.api.CodedException;
import com.lorsatia.api.DeltaErrorHandler;
import com.lorsatia.diff.DeltaComparator;
import com.lorsatia.diff.DiffContext;
import com.lorsatia.diff.NamedNode;
import com.lorsatia.diff.ElementNode;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * One side of a comparison: loads a document from a {@link Source} through an
 * {@link XmlLoader} into its symbol table and node tree.
 */
public class FileSource extends SymbolTable implements DeltaComparator {

  /**
   * compare() adds its options to these, and clear() does not empty them, so properties build up
   * across loads with later values winning.
   */
  private final Map<String, Object> properties = new HashMap<String, Object>();
  /**
   * Volatile because the loading thread writes these and other threads read them.
   */
  private volatile boolean running;
  private volatile boolean complete;
  private boolean enabled;

  public FileSource(DiffContext session) {
    super(session);
  }

  /**
   * Loads the document. When the source is enabled, loading goes on in the background
   * and this returns at once; {@link #isRunning()} and {@link #isComplete()} tell how it goes.
   * @param options properties handed to the parser
   */
  public void compare(final Source newSource, final DeltaErrorHandler errorHandler, Map<String, Object> options)
      throws CodedException {
    // Resets the table and marks the load as incomplete before anything else is read.
    clear();
    properties.putAll(options);
    label = newSource.getSystemId() == null ? "" : newSource.getSystemId();
    // Set before any thread starts, so isRunning() is already true when compare returns.
    running = true;
    if (enabled) {
      // In the background, failures go only to errorHandler, and anything it throws is dropped.
      // Run directly, the exception goes to the caller instead.
      new Thread() {
        @Override
        public void run() {
          try {
            load(newSource);
          } catch (CodedException e) {
            try {
              errorHandler.onError(e);
            } catch (CodedException reported) {
              // reported, and nobody waits for it here
            }
          }
        }
      }.start();
    } else {
      load(newSource);
    }
  }

  private void load(Source source) throws CodedException {
    XmlLoader loader = new XmlLoader(session, this);
    loader.setSystemId(label);
    try {
      InputSource input = SAXSource.sourceToInputSource(source);
      // sourceToInputSource gives null for a source it cannot convert. Such a source is fed to the
      // loader through an identity transform, and the parser properties are not used.
      if (input != null) {
        XMLReader reader = source instanceof SAXSource ? ((SAXSource) source).getXMLReader() : null;
        // A SAXSource's own reader is used as it is; only a new parser follows the session's
        // validating setting.
        if (reader == null) {
          SAXParserFactory factory = SAXParserFactory.newInstance();
          factory.setNamespaceAware(true);
          factory.setValidating(session.getStats().isValidating());
          reader = factory.newSAXParser().getXMLReader();
        }
        // the loader reads namespace URIs and local names
        reader.setFeature("http://xml.org/sax/features/namespaces", true);
        for (Map.Entry<String, Object> property : properties.entrySet()) {
          // A property the reader does not recognize throws, which fails the whole load.
          reader.setProperty(property.getKey(), property.getValue());
        }
        reader.setContentHandler(loader);
        reader.setErrorHandler(loader);
        reader.parse(input);
      } else {
        TransformerFactory.newInstance().newTransformer().transform(source, new SAXResult(loader));
      }
      // Set only after a successful parse. If running is false and this is still false, the load
      // failed.
      complete = true;
    } catch (Exception e) {
      throw new CodedException(e.getMessage(), e);
    } finally {
      running = false;
    }
  }

  public String getPath() {
    return label;
  }

  /**
   * @return the string of a token of this document
   */
  public String resolve(int index) {
    return getContext().symbols.get(getStart(index));
  }

  public boolean isRunning() {
    return running;
  }

  public boolean isComplete() {
    return complete;
  }

  public void setEnabled(boolean on) {
    enabled = on;
  }

  /** The size of the document: the number of its tokens. */
  public int getStatus() {
    return size();
  }

  public String getName() {
    return label;
  }

  public void setName(String name) {
    label = name;
  }

  public ElementNode getRoot() {
    return top;
  }

  public void setRoot(ElementNode node) {
    top = (NodeLocator) node;
  }

  /** Sets a property of the parser. */
  public void addProperty(String key, String value) {
    properties.put(key, value);
  }

  /** Sets the parser properties that the settings node lists. */
  public void setSettings(NamedNode settings) {
    for (Map.Entry<String, NamedNode> entry : settings.getChildMap().entrySet()) {
      properties.put(entry.getKey(), entry.getValue().getType());
    }
  }

  @Override
  public void clear() {
    super.clear();
    // Only the table is reset and complete cleared; the parser properties are kept.
    complete = false;
  }
}
