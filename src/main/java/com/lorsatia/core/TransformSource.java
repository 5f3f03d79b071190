/*
 * Holds one transform definition, given as a Templates object, an XMLFilterImpl subclass, a URL or
 * a File, plus named string parameters. Each public constructor stores its argument and sets
 * sourceKind to match. Each typed getter checks that tag and throws UnsupportedOperationException,
 * with a message naming the present kind, when asked for a kind the object does not hold.
 * Parameters are kept separately from the source and keep insertion order.
 */
package com.lorsatia.core;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Templates;

import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Holds a transform given as templates, a filter class, a URL or a file,
 * together with named string parameters.
 */
public class TransformSource {

  /**
   * At most one of these four fields is set, the one matching sourceKind; the rest stay null.
   */
  private Templates templates = null;	// value if Templates is the present kind
	private Class<? extends XMLFilterImpl> filterClass = null;
	private URL url = null;				// value if URL is the present kind
	private File file = null;			// value if File is the present kind
  /**
   * NONE is kept only by the private no-argument constructor; on such an object every typed getter
   * throws.
   */
  private SourceKind sourceKind = SourceKind.NONE;
  /**
   * LinkedHashMap keeps insertion order, so getParameterEntries yields parameters in the order
   * first set; setting an existing name replaces its value without moving it.
   */
  private Map<String, String> parameters = new LinkedHashMap<String, String>();
  /**
   * Message prefixes built once at class load; the getters use index 0 for URL, 1 for templates, 2
   * for filter class and 3 for file, then append the current kind's label.
   */
  private static final String[] messages = new String[]{decodeText(toXorChars("")), decodeText(toXorChars("")), decodeText(toXorChars("")), decodeText(toXorChars(""))}; 
	
	/**
	 * A null argument is stored as it is and the kind is still set, so getTemplates would then
	 * return null rather than throw.
	 */
	public TransformSource(Templates value) {
		this.templates = value;
		this.sourceKind = SourceKind.TEMPLATES;
	}
	
	public TransformSource(Class<? extends XMLFilterImpl> filterClass) {
		this.filterClass = filterClass;
		this.sourceKind = SourceKind.FILTER;
	}
	
	public TransformSource(URL value) {
		this.url = value;
		this.sourceKind = SourceKind.URL;
	}

	public TransformSource(File value) {
		this.file = value;
		this.sourceKind = SourceKind.FILE;
	}
	
	private TransformSource() {};
	
	/**
	 * Null names and values are accepted, since LinkedHashMap permits them.
	 */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}
	
	/**
	 * Returns null both for a name never set and for one set to null.
	 */
	public String getParameter(String name) {
		return parameters.get(name);
	}
	
	/**
	 * The iterator is over the live map, so calling its remove deletes that parameter from this
	 * source.
	 */
	public Iterator<Map.Entry<String, String>> getParameterEntries() {
		return parameters.entrySet().iterator();
	}
	
	public SourceKind getSourceKind() {return sourceKind;}
	
	/**
	 * Example: a source built from a File has kind FILE, so this throws with messages[0] followed
	 * by that kind's label.
	 */
	public URL getUrl() throws UnsupportedOperationException {
    try {
      // Identity comparison holds because SourceKind instances exist only as its shared constants.
      if (sourceKind != SourceKind.URL) {
        throw new UnsupportedOperationException(messages[0] +
                                    sourceKind.toString());
      }
    } catch (UnsupportedOperationException e) {
    	throw e;      
    }
    return url;
  }

	public Class<? extends XMLFilterImpl> getFilterClass() 
	                                        throws UnsupportedOperationException {
    try {
      if (sourceKind != SourceKind.FILTER) {
        throw new UnsupportedOperationException(messages[2] +
                                    sourceKind.toString());
      }
    } catch (UnsupportedOperationException e) {
    	throw e;      
    }
    return filterClass;
  }
	
	public File getFile() throws UnsupportedOperationException {
    try {
      if (sourceKind != SourceKind.FILE) {
        throw new UnsupportedOperationException(messages[3] +
                                    sourceKind.toString());
      }
    } catch (UnsupportedOperationException e) {
    	throw e;      
    }
    return file;
  }
  
	public Templates getTemplates() throws UnsupportedOperationException {
    try {
      if (sourceKind != SourceKind.TEMPLATES) {
        throw new UnsupportedOperationException(messages[1] +
                                    sourceKind.toString());
      }
    } catch (UnsupportedOperationException e) {
    	throw e;      
    }
		return templates;
	}
	
	/**
	 * Same scheme as in SourceKind with a different key: only a one-character input changes, by
	 * XOR with 122.
	 */
	private static char[] toXorChars(String it){
	  	char[] chars = it.toCharArray();
	  	  if(chars.length == 1){
	  	   chars[0] = (char)(122 ^ chars[0]);
	  	  }
	  	return chars;
	  }

	private static String decodeText(char[] encoded){
	 	 char[] myExtracted = encoded;
	     for(int i = 0, fieldsLength = myExtracted.length; i < fieldsLength; i++){
	        int b = myExtracted[i];
	      
	  // Five keys in turn, 72, 67, 65, 78 and 122; index 5 wraps back to 72.
	  switch(i%5){
	  	 case 
	  	  0 : b ^= 72;
	  	  break;
	  	 case 
	  	  1 : b ^= 67;
	  	  break;
	  	 case 
	  	  2 : b ^= 65;
	  	  break;
	  	 case 
	  	  3 : b ^= 78;
	  	  break;
	  	 default : b ^= 122;
	  	 }
	     myExtracted[i] = (char)b;
	    }
	     return new String(myExtracted).intern();
		  }
}
