package com.lorsatia.transform;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.s9api.XsltExecutable;

import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A StylesheetSource represents the source of 
 * a transformation pipeline.
 *
 */
public class StylesheetSource {

    private Class<? extends XMLFilterImpl> classSource = null;
    private URL url = null;
    private File file = null;
    private XsltExecutable executable = null;
    private SourceKind kind;

    private Map<String,String> parameters = new LinkedHashMap<String,String>();

	/**
	 * Create a StylesheetSource representing
	 * a pipeline specification supplied as a compiled Java class.
	 * @param classSource a non-null class.
	 */
    public StylesheetSource(Class<? extends XMLFilterImpl> classSource) {
        this.classSource = classSource;
        this.kind = SourceKind.CLASS;
    }

	/**
	 * Create a StylesheetSource representing
	 * a pipeline specification or an XSLT stylesheet accessed by a URL.
	 * @param url a non-null URL
	 */
    public StylesheetSource(URL url) {
        this.url = url;
        this.kind = SourceKind.URL;
    }

	/**
	 * Create a StylesheetSource representing
	 * a pipeline specification or an XSLT stylesheet from
     * a File.
	 * @param file a non-null file
	 */
    public StylesheetSource(File file) {
        this.file = file;
        this.kind = SourceKind.FILE;
    }

    /**
     * Create a StylesheetSource representing
     * a pre-compiled XsltExecutable.
     * This can be created with a Saxon XsltCompiler.
     * @param executable a non-null executable
     */
    public StylesheetSource(XsltExecutable executable) {
        this.executable = executable;
        this.kind = SourceKind.EXECUTABLE;
    }

    private StylesheetSource () { }

           /**
	 * Set the value of a pipeline parameter.
	 * Pipeline parameters are passed by name to the pipeline.
	 * @param name the non-null name of the parameter.
	 * @param value the non-null value of the parameter.
	 */
    public void setParameter(String name, String value) {
        parameters.put(name,value);
    }

	/**
	 * Lookup the value of a pipeline parameter.
	 * Pipeline parameters are passed by name to the pipeline.
	 * @param name the non-null name of the parameter.
	 */
    public String lookupParameter(String name) {
        return parameters.get(name);
    }

	/**
	 * 	Get a set of pipeline parameters.
	 */
    public Map<String,String> getParameters() {
        return parameters;
    }

    public SourceKind getKind() {
        return kind;
    }

    /**
     * Get a URL representing the XSLT stylesheet
     * or pipeline specification
     * @return the value of the URL 
     * @throws UnsupportedOperationException if this StylesheetSource doesn't represent a URL.
     */
    public URL getUrl() throws UnsupportedOperationException {
        if (kind!=SourceKind.URL) { throw new UnsupportedOperationException(messages[0]+kind.toString()); }
        return url;
    }

    /**
     * Get the Class representing the stylesheet
     * or pipeline specification
     * @return the class 
     * @throws UnsupportedOperationException if this StylesheetSource doesn't represent a Class
     */
    public Class<? extends XMLFilterImpl> getClassSource() throws UnsupportedOperationException {
        if (kind!=SourceKind.CLASS) { throw new UnsupportedOperationException(messages[2]+kind.toString()); }
        return classSource;
    }

    /**
     * Get a file representing the XSLT stylesheet
     * or pipeline specification
     * @return the value of the file 
     * @throws UnsupportedOperationException if this StylesheetSource doesn't represent a file
     */
    public File getFile() throws UnsupportedOperationException {
        if (kind!=SourceKind.FILE) { throw new UnsupportedOperationException(messages[1]+kind.toString()); }
        return file;
    }

    /**
     * Get an XsltExecutable, a pre-compiled XSLT stylesheet,
     * that can be used with the pipeline
     * @return the compiled XsltExecutable 
     * @throws UnsupportedOperationException if this StylesheetSource doesn't represent 
     * a pre-compiled XsltExecutable
     */
    public XsltExecutable getExecutable() throws UnsupportedOperationException {
        if (kind!=SourceKind.EXECUTABLE) { throw new UnsupportedOperationException(messages[3]+kind.toString()); }
        return executable;
    }

    private static char[] toChars (String in) {
       char[] buf = in.toCharArray();
       if (buf.length == 1) { buf[0] ^= 0xe; }
       return buf; 
    }
    
    // Decodes an obfuscated string literal
    private static String xorDecode(char[] buf) {
       for(int i = 0, len = buf.length; i < len; i++) {
           int key;
           switch (i % 5) {
               case 0: key = 34; break;
               case 1: key = 3; break;
               case 2: key = 48; break;
               case 3: key = 31; break;
               default: key = 14; break;
           }
           buf[i] ^= key;
       }
       return new String(buf).intern();
    }
    
    private static final String[] messages =
        { xorDecode(toChars("")),
          xorDecode(toChars("")),
          xorDecode(toChars("")),
          xorDecode(toChars("")) };
}
