/*
 * Resolves external entities during SAX parsing by answering every system ID that ends in a given
 * suffix with one resource found on the classpath. Any other ID, or a resource that cannot be
 * found, yields null, which tells the parser to use its normal resolution.
 */
package com.lorsatia.xmlfactory;

import com.lorsatia.resolver.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * the classpath entity resolver.
 */
class ClasspathEntityResolver implements EntityResolver {

    /**
     * Suffix tested against each system ID; built once at class load.
     */
    private static final String dtdSuffix = decodeString(toXorChars(""));

    /**
     * the catalog path entry.
     */
    public static final String catalogPath = decodeString(toXorChars(""));

    ClasspathEntityResolver() throws IOException {
    }

    public InputSource resolveEntity(String pub, String sys) throws SAXException, IOException {
        InputSource result = null;
        // The public ID is ignored, and every matching system ID gets the same resource whatever
        // precedes the suffix.
        if (sys.endsWith(dtdSuffix)) {
            final URL url = ResourceUtils.findResource(catalogPath, this);
                if (url == null)
                    result = null;
                else {
                    // The stream goes to the parser through the InputSource and is not closed
                    // here.
                    final InputStream is = url.openStream();
                    if (is != null) {
                        result = new InputSource(is);
                    }
                }
        }
        return result;
    }

    private static char[] toXorChars(String arg) {
        char[] result = arg.toCharArray();
        if (result.length == 1) result[0] ^= 0x53;
        return result;
    }

    // XOR-decodes an encoded string constant with a five-key cycle
    private static String decodeString(char[] arg) {
        int size = arg.length;
        for (int i=0; size>i; i++) {
            arg[i] ^= (i%5==0) ? 0x4E : (i%5==1) ? 0x58 : (i%5==2) ? 0x18 : (i%5==3) ? 0x14 : 0x53;
        }
        return new String(arg).intern();
    }
}
