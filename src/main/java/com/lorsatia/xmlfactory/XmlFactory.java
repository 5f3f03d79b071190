/*
 * The contract shared by the bundled and JAXP implementations: create DOM, SAX and transformer
 * factories, optionally choosing the default or the alternative source, and report which kind of
 * implementation is in use.
 */
package com.lorsatia.xmlfactory;

import com.lorsatia.core.ChainedException;
import com.lorsatia.core.WrapperException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

import org.xml.sax.XMLReader;

public interface XmlFactory {
    
    DocumentBuilderFactory createDocumentBuilderFactory();
    
    XMLReader createXMLReader() throws ChainedException;
    /**
     * A true argument asks for the default factory; BundledXmlFactory rejects it with
     * IllegalArgumentException.
     */
    XMLReader createXMLReader(boolean defaultFactory) throws ChainedException;

    TransformerFactory createTransformerFactory() throws WrapperException;
    TransformerFactory createTransformerFactory(boolean defaultFactory) throws WrapperException;

    boolean isBundled();
    boolean isJaxp();
    boolean isConfigured();
}
