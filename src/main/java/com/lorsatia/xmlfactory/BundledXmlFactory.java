/*
 * Supplies XML parsing and transformation factories from fixed bundled implementations instead of
 * a JAXP lookup: Xerces for DOM builders and SAX readers, and Saxon for transformers. Every create
 * call returns a new instance. The overloads that take a flag refuse a request for the default
 * factory.
 */
package com.lorsatia.xmlfactory;

import com.lorsatia.core.ChainedException;
import com.lorsatia.core.WrapperException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.XMLReader;

public class BundledXmlFactory implements XmlFactory {

    /**
     * Built once at class load by the two XOR helpers below, and used as the message of both
     * IllegalArgumentExceptions.
     */
    private static final String errorMessage = decodeString(decodeChars(""));
    
    public BundledXmlFactory() {
    }
    
    public DocumentBuilderFactory createDocumentBuilderFactory() {
        return new DocumentBuilderFactoryImpl();
    }

    public XMLReader createXMLReader() throws ChainedException {
        return new SAXParser();
    }

    /**
     * Only false is accepted; true throws, because this implementation offers no JAXP default to
     * return.
     */
    public XMLReader createXMLReader(boolean defaultFactory) throws ChainedException {
        if (defaultFactory) {
            throw new IllegalArgumentException(errorMessage);
        } else return new SAXParser();
	}

    /**
     * Fixed flags that let callers tell this implementation from JaxpXmlFactory, which returns the
     * opposite values for the first two.
     */
    public boolean isBundled() {return true;}
    public boolean isJaxp() {return false;}
    public boolean isConfigured() {return false;}

    public TransformerFactory createTransformerFactory() throws WrapperException {
        return new TransformerFactoryImpl();
    }
    public TransformerFactory createTransformerFactory(boolean defaultFactory)
            throws WrapperException, IllegalArgumentException {
        if (defaultFactory) throw new IllegalArgumentException(errorMessage);
        return new TransformerFactoryImpl();
    }

    /**
     * A one-char input has its single char XORed with 0x62 before decodeString applies its own
     * key, so that char is XORed twice; empty and longer inputs pass through unchanged.
     */
    private static char[] decodeChars(String arg) {
        char[] result = arg.toCharArray();
        if (result.length == 1) result[0] ^= 0x62;
        return result;
    }

    // XOR-decodes an encoded string constant with a five-key cycle
    private static String decodeString(char[] arg) {
        // The key is chosen by index mod 5; for example, index 7 gives 7%5=2 and key 0x62.
        // Interning makes equal results share one String instance.
        int size = arg.length;
        for (int i=0; size>i; i++) {
            arg[i] ^= (i%5==0) ? 0x47 : (i%5==1) ? 0x06 : (i%5==2) ? 0x62 : (i%5==3) ? 0x6F : 0x62;
        }
        return new String(arg).intern();
    }

}
