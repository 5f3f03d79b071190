/*
 * Chooses and instantiates the XmlFactory implementation at runtime, and holds the reader counter
 * that JaxpXmlFactory reads and increments. getFactory picks one of two class names depending on
 * whether a given package is already known, loads that class through ResourceUtils and creates a
 * new instance on each call.
 */
package com.lorsatia.xmlfactory;

import com.lorsatia.api.DeltaRuntimeException;
import com.lorsatia.resolver.ResourceUtils;

public class XmlFactories {

    /**
     * Public and mutable. Nothing in these files resets it, so once it is non-zero JaxpXmlFactory
     * stops using the default SAX lookup.
     */
    public static int readerCount = 0;

    private XmlFactories() {}
    
    /**
     * Entries 1 and 3 are factory class names, entry 5 is a package name, and entries 0, 2 and 4
     * are exception messages.
     */
    private static final String[] classNames = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
    };
    
    
    public static XmlFactory getFactory() {
        String className;
        Class<? extends Object> factoryClass;
        
        boolean isSaxonWrapper;
        // Package.getPackage finds only packages already defined by a loaded class, so the choice
        // depends on what was loaded before this call.
        Package file = Package.getPackage(classNames[5]);
        isSaxonWrapper = (file != null);
        
        try {
            if (isSaxonWrapper) {
               className = classNames[3];
            }
            else {
               className = classNames[1];
            }
            factoryClass = ResourceUtils.loadClass(className, XmlFactories.class);
            // Requires an accessible no-arg constructor. A loaded class that does not implement
            // XmlFactory fails here with an uncaught ClassCastException.
            return (XmlFactory) factoryClass.newInstance();
        }
        catch (ClassNotFoundException cnfe) {
            throw new DeltaRuntimeException(classNames[0], cnfe);
        }
        catch (IllegalAccessException iae) {
            throw new DeltaRuntimeException(classNames[2], iae);
        }
        catch (InstantiationException ie) {
            throw new DeltaRuntimeException(classNames[4], ie);
        }
    }

    private static char[] decodeChars(String arg) {
        char[] result = arg.toCharArray();
        // A one-char input has its char XORed with 0x3e before decodeString runs; other lengths
        // pass through unchanged.
        if (result.length == 1) result[0] ^= 0x3e;
        return result;
    }

    // XOR-decodes an encoded string constant with a five-key cycle
    private static String decodeString(char[] arg) {
        int size = arg.length;
        for (int i=0; size>i; i++) {
            arg[i] ^= (i%5==0) ? 0x7E : (i%5==1) ? 0x1D : (i%5==2) ? 0x10 : (i%5==3) ? 0x73 : 0x3E;
        }
        return new String(arg).intern();
    }

}
