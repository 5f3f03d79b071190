/*
 * Compares two XHTML documents and returns their merged difference as an XHTML string. `diff`
 * first gives both inputs a DOCTYPE with the standard XHTML 1.0 Transitional public id, recording
 * each document's declared doctype. When `filterContent` is set, each input is also run through
 * that stylesheet. A node comparison engine then gets an ordered list of input filters and output
 * filters, each a filter class or a bundled XSL resource, and serializes the result through a SAX
 * transformer handler. `codebase` and the two recorded doctypes are instance state written by
 * `diff` and `prepareDoctypes` and read by `readDoctype`, `runDiff` and `chooseDoctype`, so a
 * `diff` call must finish before the next one starts.
 */
package com.dallator.diff.filter;

import com.dallator.diff.AbstractDiffStrategy;
import com.dallator.diff.DiffEngine;
import com.lorsatia.comparator.NodeDiffEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Diff strategy that compares XHTML documents.
 */
public class XhtmlDiffStrategy extends AbstractDiffStrategy {
	
    // License key for the comparison engine (placeholder)
    private final static long[] keys = { 0L };
	
	/**
	 * Set by `prepareDoctypes` to the doctype the input declared, or to the standard XHTML one
	 * when it declared none; `null` only before the first `diff` call.
	 */
	Doctype firstDoctype = null;
	Doctype secondDoctype = null;
	
	/**
	 * Static, so a `debug` setting given to one instance stays in force for every instance until
	 * another `debug` value is supplied.
	 */
	static boolean debugMode = false;
	
	/**
	 * The three constants describe one doctype; `doctypeDeclaration` must stay in step with
	 * `publicId` and `systemId`.
	 */
	private final String publicId = "-//W3C//DTD XHTML 1.0 Transitional//EN";
	private final String systemId = "xhtml1-transitional.dtd";
	private final String doctypeDeclaration = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"xhtml1-transitional.dtd\">";
	
	/**
	 * Base URI for resolving relative DTD and entity references; when `null`, the bundled `dtd/`
	 * resource directory is used instead.
	 */
	private String codebase = null;
    
	@Override
	public String diff(String firstContent, String secondContent) throws Exception {
		
		// `codebase` is read before the doctypes are prepared, because `readDoctype` uses it as
		// the system id while sniffing.
		codebase = (String) getConfig("codebase");
		Boolean debug = (Boolean)getConfig("debug");
		// A missing `debug` entry keeps the current static value rather than resetting it to
		// false.
		debugMode = debug == null ? debugMode : debug;
		// The key is removed from the shared config once it has been read, so a later `diff` on
		// the same instance sees `codebase` as `null` unless it is set again.
		if(null != codebase) config.remove("codebase");
		
		// The array lets `prepareDoctypes` replace both strings in place.
		String[] contents = new String[] {firstContent, secondContent};
		prepareDoctypes(contents);
		
		firstContent = contents[0];
		secondContent = contents[1];

        if(filterContent != null) {
        	
			InputSource is1 = new InputSource(new StringReader(firstContent));
			
	        // `&&` binds tighter than `||`, so the bundled DTD directory is chosen when the public
	        // id is the standard one, or the system id ends in "xhtml1-transitional.dtd", or no
	        // codebase is set; otherwise the codebase is used.
	        if(publicId.equals(firstDoctype.publicId) || firstDoctype.systemId != null &&
	                firstDoctype.systemId.endsWith(systemId) || codebase == null) {
	        	is1.setSystemId(getDtdBaseUrl());
	        }
	        else is1.setSystemId(codebase);

			InputSource is2 = new InputSource(new StringReader(secondContent));
			
	        if(publicId.equals(secondDoctype.publicId) || secondDoctype.systemId != null &&
	                secondDoctype.systemId.endsWith(systemId) || codebase == null) {
	        	is2.setSystemId(getDtdBaseUrl());
	        }
	        else is2.setSystemId(codebase);

			// `transformSource` returns `null` on any failure, and the untransformed content is
			// then kept.
			String str1 = transformSource(is1, false);
			String str2 = transformSource(is2, false);
			
        	firstContent = str1 == null ? firstContent : str1;
        	secondContent = str2 == null ? secondContent : str2;

        }
        
		// Debug runs a second, separate comparison with a shortened output filter list and prints
		// it; the returned value still comes from the full comparison below.
		if(debugMode) debugDiff(new InputSource(new StringReader(firstContent)),
				new InputSource(new StringReader(secondContent)));

		// Fresh `InputSource` objects are needed because each one wraps a reader that a parse
		// consumes.
		return diffSources(new InputSource(new StringReader(firstContent)),
				new InputSource(new StringReader(secondContent)));
	}

	@Override
	public String diff(InputStream firstStream, InputStream secondStream) throws Exception {
		throw new RuntimeException("This method doesn't supported yet");
	}
	
	/**
	 * Iterates from the last index down to 0, so with two inputs the second is handled first; the
	 * same buffer is reused between the two passes.
	 */
	private void prepareDoctypes(String[] contents) {
		
		final String DOCTYPE_START = "<!DOCTYPE";
		StringBuffer buffer = null;
		
		int i = contents.length;
		while(i-- > 0) {
			
			String markup = contents[i];
			InputSource is = new InputSource(new StringReader(markup));
			
			Doctype doctype = readDoctype(is);
			
			// No DOCTYPE was found before the root element: the standard declaration is inserted
			// and the standard ids are recorded as this document's doctype.
			if(null == doctype) {
				
				contents[i] = addDoctype(markup);
				doctype = new Doctype("html", publicId, systemId);
				
			}
			else if(!publicId.equals(doctype.publicId)) {
				
				if(null == buffer) {
					
					buffer = new StringBuffer(markup.length());
					
				} else {
					
					buffer.setLength(0);
				}
				
				// Rebuilds the markup as the text before "<!DOCTYPE", then the standard
				// declaration, then everything from the root start tag on, which drops the old
				// declaration. The recorded doctype keeps the ids that were actually declared.
				buffer.append(markup.substring(0, markup.indexOf(DOCTYPE_START)));
				buffer.append(doctypeDeclaration);
				
				final String ROOT_TAG = "<" + doctype.rootName;
				buffer.append(markup.substring(markup.indexOf(ROOT_TAG)));
				
				contents[i] = buffer.toString();
				
			}

			// Index 0 is the first document and the other index is the second.
			if(0 == i) {
				
				firstDoctype = doctype;
				
			} else {
				
				secondDoctype = doctype;
			}
		}
	}
	
	/**
	 * Builds the ordered input filter list for the engine. Entries are either filter classes or
	 * URLs of XSL resources found next to this class.
	 */
	private List<Serializable> getInfilters() throws Exception {
		
		List<Serializable> result = new ArrayList<Serializable> ();
		
		result.add(com.lorsatia.pipe.filters.NormalizeSpace.class);
		result.add(RodiffMarkupFilter.class);
		result.add(getClass().getResource("add-empty-elements-dummy-content.xsl"));
		result.add(getClass().getResource("xhtml-infilter1.xsl"));
		
		// Only `Boolean.TRUE` selects character mode; a missing or false setting falls back to the
		// word-level infilter.
		if(Boolean.TRUE.equals(getConfig(DiffEngine.CHARACTER_COMPARE_MODE))) {
			result.add(WordByWordFilter.class);
		} else {
			result.add(com.lorsatia.pipe.filters.dx2.wbw.WordInfilter.class);
		}
		
		return result;
	}
	
	/**
	 * The dummy-content removal stylesheet undoes `add-empty-elements-dummy-content.xsl` from the
	 * input filters.
	 */
	private List<Serializable> getOutfilters(boolean debugMode) throws Exception {
		
		List<Serializable> result = new ArrayList<Serializable> ();
		
		result.add(com.lorsatia.pipe.filters.OrphanedWordOutfilter.class);
		result.add(com.lorsatia.pipe.filters.WordByWordOutfilter2.class);
		
		// In debug mode only the first two word-level output filters run, leaving the engine's
		// marked-up result unstripped for printing.
		if(!debugMode) {
			
			result.add(getClass().getResource("remove-empty-elements-dummy-content.xsl"));
			result.add(getClass().getResource("strip-selected-whitespace-changes.xsl"));
			result.add(getClass().getResource("xhtml-outfilter1.xsl"));
	        
			result.add(RodiffStripFilter.class);
	        result.add(RodiffFilter.class);
	        
		}

		return result;
	}

	/**
	 * Builds a new engine for each comparison, configured with the full input and output filter
	 * lists.
	 */
	private String diffSources(InputSource firstSource, InputSource secondSource) throws Exception {
		
		NodeDiffEngine engine = new NodeDiffEngine();
		
		List<Serializable> infilters = getInfilters();
		engine.setInputFilters(infilters);
		
		List<Serializable> outfilters = getOutfilters(false);
        engine.setOutputFilters(outfilters);
		
		return runDiff(firstSource, secondSource, engine);
	}
	
    /**
     * Parses both sources with separate SAX readers that share the XHTML entity resolver. The
     * engine compares them and writes its result into a transformer handler, which serializes it
     * into a string.
     */
    private String runDiff(InputSource firstSource, InputSource secondSource,
    		NodeDiffEngine engine) throws Exception {
    	
        StringWriter sw = new StringWriter();
        
        SAXSource firstSax = new SAXSource(firstSource);
        SAXParserFactory spf1 = SAXParserFactory.newInstance();
        SAXParser sp1 = spf1.newSAXParser();
        XMLReader xr1 = sp1.getXMLReader();
        xr1.setEntityResolver(new XhtmlEntityResolver());
        
        SAXParserFactory spf2 = SAXParserFactory.newInstance();
        SAXParser sp2 = spf2.newSAXParser();
        XMLReader xr2 = sp2.getXMLReader();
        xr2.setEntityResolver(new XhtmlEntityResolver());
        
        // This overwrites any system id the caller set on the sources, so relative references
        // resolve against the codebase or the bundled `dtd/` directory.
        if(codebase == null) {
        	
        	firstSource.setSystemId(getClass().getResource("dtd/").toString());
            secondSource.setSystemId(getClass().getResource("dtd/").toString());
        	
        }
        else {
        	
            firstSource.setSystemId(codebase);
            secondSource.setSystemId(codebase);
        	
        }
        
        firstSax.setXMLReader(xr1);
        
        SAXSource secondSax = new SAXSource(secondSource);
        secondSax.setXMLReader(xr2);
        
        SAXTransformerFactory stf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
        
        StreamResult result = new StreamResult(sw);
        
        TransformerHandler th = stf.newTransformerHandler();
        th.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        // The output doctype follows `chooseDoctype`; each id is set only when it is non-null.
        Doctype doctype = chooseDoctype();
        if(doctype != null) {
	        if(doctype.systemId != null) {
				th.getTransformer().setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.systemId);
	        }
	        if(doctype.publicId != null) {
	        	th.getTransformer().setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.publicId);
	        }
        }
        th.getTransformer().setOutputProperty(OutputKeys.METHOD, "xml");
        th.getTransformer().setOutputProperty(OutputKeys.INDENT, "no");
        th.setResult(result);
        
        SAXResult sax = new SAXResult(th);
        
        // Engine features are switched by URI and must all be set before `compare` runs.
        engine.setFeature("http://lorsatia.com/api/feature/deltaV2", false);
        engine.setFeature("http://lorsatia.com/api/feature/isFullDelta", true);
        engine.setFeature("http://lorsatia.com/api/feature/enhancedMatch1", true);
        engine.setFeature("http://lorsatia.com/api/feature/case292Matching", true);
        
        // Tokens are applied to the engine before `compare`.
        engine.applyTokens(keys);
        engine.compare(firstSax, secondSax, sax);
        
        return sw.getBuffer().toString();
    }
	
	private String getDtdBaseUrl() {
		
		return getClass().getResource("dtd/").toString();
	}

	/**
	 * Builds its own engine, because the output filters differ from those used in `diffSources`;
	 * the result goes to standard output.
	 */
	private void debugDiff(InputSource firstSource, InputSource secondSource) throws Exception {

		NodeDiffEngine engine = new NodeDiffEngine();
		
		List<Serializable> infilters = getInfilters();
		engine.setInputFilters(infilters);
		
		List<Serializable> outfilters = getOutfilters(true);
        engine.setOutputFilters(outfilters);
        
        String result = runDiff(firstSource, secondSource, engine);
        System.out.println(result);
	}
	
    /**
     * Returns the second doctype when both are set, otherwise whichever one is non-null, or `null`
     * if neither is set. After `prepareDoctypes` both are always set, so the second document's
     * doctype wins.
     */
    private Doctype chooseDoctype() {
    	
		if(firstDoctype == null || secondDoctype == null) {
			if(firstDoctype == null) return secondDoctype;
			return firstDoctype;
		}
		return secondDoctype;
    }

	/**
	 * Builds a SAX filter chain: parser, then `xhtml-outfilter.xsl`, then `RodiffStripFilter`,
	 * then `RodiffFilter`. The last filter is returned, so parsing through it pulls events through
	 * the whole chain.
	 */
	private XMLFilter createOutfilterChain() throws Exception {
		
    	XMLFilter chain = null;
    	
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.setValidating(false);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
        xr.setEntityResolver(new XhtmlEntityResolver());
		
		TransformerFactory factory = TransformerFactory.newInstance();
        // Throws a `RuntimeException` when the transformer factory cannot take SAX sources and
        // produce SAX results, since the cast and the XSL filter below depend on both.
        if(factory.getFeature(SAXSource.FEATURE) &&
        		factory.getFeature(SAXResult.FEATURE)) {
            // cast the TransformerFactory to a SAXTransformerFactory.
        	SAXTransformerFactory saxFactory = (SAXTransformerFactory)factory;
        	InputStream is = getClass().getResourceAsStream("xhtml-outfilter.xsl");
        	StreamSource xmlSource = new StreamSource(is);
        	XMLFilter outfilter = saxFactory.newXMLFilter(xmlSource);
        	outfilter.setEntityResolver(new XhtmlEntityResolver());
            XMLFilter rodiffStrip = new RodiffStripFilter();
            rodiffStrip.setEntityResolver(new XhtmlEntityResolver());
            // Final filter
            XMLFilter rodiff = new RodiffFilter();
            rodiff.setEntityResolver(new XhtmlEntityResolver());
            // create the chain of filters
            outfilter.setParent(xr);
            // Each filter's parent is the stage before it; the event order runs reader,
            // stylesheet, strip filter, final filter.
            rodiffStrip.setParent(outfilter);
            rodiff.setParent(rodiffStrip);
            // set the new rodiff filter as the chain
            chain = rodiff;
        } else
            throw new RuntimeException("error");
        return chain;
	}
	
	/**
	 * Wraps the `filterContent` stylesheet as an XML filter over a namespace-aware, non-validating
	 * parser.
	 */
	private XMLFilter createFilter(boolean toSniffer) throws Exception {
		
		XMLFilter last = null;
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.setValidating(false);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
        xr.setEntityResolver(new XhtmlEntityResolver());
        // `DoctypeSniffer` ignores warnings and recoverable errors, while fatal errors still throw
        // through the `DefaultHandler` default.
        xr.setErrorHandler(new DoctypeSniffer());
		
		TransformerFactory factory = TransformerFactory.newInstance();
        if(factory.getFeature(SAXSource.FEATURE) &&
        		factory.getFeature(SAXResult.FEATURE)) {
        	SAXTransformerFactory saxFactory = (SAXTransformerFactory)factory;
        	StringReader sr = new StringReader(filterContent);
        	StreamSource xmlSource = new StreamSource(sr);
        	last = saxFactory.newXMLFilter(xmlSource);
        	last.setParent(xr);

		    last.setErrorHandler(new DoctypeSniffer());

        } else
            throw new RuntimeException("error");
        return last;
	}
	
	/**
	 * Inserts the standard doctype when `hasDoctype` finds none; on any exception the trace is
	 * printed and the input is returned as it was.
	 */
	private String withDoctype(String input, Doctype doctype) {
		
		try {
			if(!hasDoctype(input)) {
				input = addDoctype(input);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return input;
	}
	
	/**
	 * Returns the index just past a leading XML declaration, or -1. For `<?xml
	 * version="1.0"?><html/>` the match covers characters 0 to 21, so the result is 21.
	 */
	private int xmlDeclarationEnd(String input) {
	    final String regex = "^\\<\\?xml\\s+version=(\"1.0\"|'1.0'|\"1.1\"|'1.1')([\\s]+encoding=(\"[A-Za-z0-9._-]*\"|'[A-Za-z0-9._-]*'))?"
	            + "([\\s]+standalone=(\"(yes|no)\"|'(yes|no)'))?\\s*\\?\\>";
	    Matcher m = Pattern.compile(regex).matcher(input);
	    if(!m.find())
	        return -1;
	    else {
	        // A match found later in the string does not count; the declaration must start at
	        // index 0.
	        if(m.start() == 0)
	            return m.end();
	        else
	            return -1;
	    }
	}
	
	/**
	 * True only when "<!DOCTYPE" occurs and the first "<html" does not come before it.
	 */
	private boolean hasDoctype(String input) {
		boolean result = false;
		if(input.indexOf("<!DOCTYPE") != -1) {
			int idx = input.indexOf("<!DOCTYPE");
			int idx2 = input.indexOf("<html");
			if(idx2 < idx) return result;
			result = true;
		}
		
		return result;
	}

    private String addDoctype(String input) {
        int end = xmlDeclarationEnd(input);
        // With an XML declaration present, the doctype goes right after it, because a declaration
        // must stay first in the document.
        if(end != -1) {
            StringBuffer sb =  new StringBuffer(input);
            sb.insert(end, doctypeDeclaration);
            return sb.toString();
        }
        
        // Without a declaration, the doctype is simply prepended.
        StringBuffer result = new StringBuffer(doctypeDeclaration);
        result.append(input);
        return result.toString();
    }
    
	
	/**
	 * Applies provided configuration to the transformer
	 */
	private void applyConfig(Transformer transformer) {
		
		// Copies every config entry onto the transformer as an output property.
		if(config == null || config.size() == 0) return;
		
		Iterator<String> i = config.keySet().iterator();
		while(i.hasNext()) {
			String key = i.next();
			try {
				// A non-String value or an unsupported key throws; the message is printed to
				// standard error and the loop goes on to the next key.
				transformer.setOutputProperty(key, (String) config.get(key));
			} catch(Exception e) {
				System.err.println(e.getMessage());
			}
			
		}
	}
	
	/**
	 * Root element name plus the public and system ids of a DOCTYPE; either id may be `null`.
	 */
	private class Doctype {
		
        String publicId = null;
		String systemId = null;
		String rootName = null;
		
		public Doctype(String rootElement, String publicId, String systemId) {
			rootName = rootElement;
			this.publicId = publicId;
			this.systemId = systemId;
		}
	}
	
	/**
	 * Parses only until the DOCTYPE or the first element, then returns the DOCTYPE that was seen,
	 * or `null` if the root element came first.
	 */
	private Doctype readDoctype(InputSource is) {
		
		DoctypeSniffer ds = new DoctypeSniffer();
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			// `codebase` wins over the class's own resource directory as the base for resolving
			// the DTD.
			if(codebase != null) {// Codebase by default has higher priority
				is.setSystemId(codebase);
			}
			else is.setSystemId(getClass().getResource("").toString());
			
			xr.setContentHandler(ds);
			xr.setEntityResolver(new XhtmlEntityResolver());
			xr.setProperty("http://xml.org/sax/properties/lexical-handler", ds);
			// Every `SAXException` is swallowed, including the deliberate stops from
			// `DoctypeSniffer` and real parse errors. A malformed document before any DOCTYPE
			// therefore yields `null`, the same as having no doctype.
			xr.parse(is);
		} catch (org.xml.sax.SAXException e) {
			// parsing is stopped on purpose once the doctype or root element is seen
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ds.doctype;
	}

    /**
     * Content and lexical handler whose only job is to capture the DOCTYPE; the other callbacks do
     * nothing.
     */
    private class DoctypeSniffer extends DefaultHandler implements LexicalHandler {
		
    	String rootName = null;
		String systemId = null;
		String publicId = null;
		Doctype doctype = null;
		
		DoctypeSniffer() {}
		
		/**
		 * Reaching an element means no DOCTYPE came first, so `doctype` stays `null`.
		 */
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			
			throw new SAXException();//Stop the parsing
		}
		
		/**
		 * `startDTD` fires before the DTD is read, so stopping here avoids loading the external
		 * subset.
		 */
		public void startDTD(String name, String publicId, String systemId) throws SAXException {
            doctype = new Doctype(name, publicId, systemId);
            throw new SAXException();//Stop the parsing
        }
		
		public void comment(char[] ch, int start, int length) throws SAXException {}
		public void endCDATA() throws SAXException {}
		public void endDTD() throws SAXException {}
		public void endEntity(String name) throws SAXException {}
		public void startCDATA() throws SAXException {}
		public void startEntity(String name) throws SAXException {}

        @Override
        public void warning(SAXParseException e) throws SAXException {}

        /**
         * Recoverable errors are ignored, so a parse keeps going to the DOCTYPE or the root
         * element.
         */
        @Override
        public void error(SAXParseException e) throws SAXException {}


        @Override
        public void skippedEntity(String name) throws SAXException {}

	}
	
	/**
	 * Applies the `filterContent` stylesheet to the source and, when `applyIgnoreFilter` is set,
	 * also applies the bundled `ignorefilter.xsl` to that result. Returns the serialized string,
	 * or `null` on any failure.
	 */
	private String transformSource(InputSource source, boolean applyIgnoreFilter) {

		StringWriter sw = new StringWriter();
		
		try {
			SAXSource saxSource = new SAXSource(source);
	        
			StreamSource xsl = new StreamSource(new StringReader(filterContent));
	        
	        TransformerFactory tf = TransformerFactory.newInstance();
	        Transformer transformer = tf.newTransformer(xsl);
	        
	        transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
	        transformer.setOutputProperty(OutputKeys.INDENT, "no");
	        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
	        // The output always carries the standard XHTML ids, whatever doctype the input had.
	        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemId);
	        transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, publicId);
	        
	        StreamResult sr = new StreamResult(sw);
	        
	        transformer.transform(saxSource, sr);
	        
	        // The second pass reads the first pass's output as text and writes into a fresh
	        // writer, so only the ignore-filtered result is returned.
	        if(applyIgnoreFilter) {
	        	
	        	InputStream xslt = getClass().getResourceAsStream("ignorefilter.xsl");
	        	StreamSource ignoreXsl = new StreamSource(xslt);
	        	Transformer t = TransformerFactory.newInstance().newTransformer(ignoreXsl);
	        	t.setOutputProperty(OutputKeys.STANDALONE, "no");
	        	t.setOutputProperty(OutputKeys.INDENT, "no");
	        	t.setOutputProperty(OutputKeys.METHOD, "xml");
	        	
	        	StreamSource ignoreInput = new StreamSource(new StringReader(sw.getBuffer().toString()));
	        	
	        	sw.flush();
	        	sw = new StringWriter();
	        	sr = new StreamResult(sw);
	        	
	        	t.transform(ignoreInput, sr);
	        }
		} catch (Exception e) {
			e.printStackTrace();
			// Setting `sw` to `null` signals failure to the caller, which then keeps the
			// untransformed content.
			sw = null;
		}
		
		return sw == null ? null : sw.getBuffer().toString();
	}

}
