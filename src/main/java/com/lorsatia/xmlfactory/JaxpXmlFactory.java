/*
 * Supplies XML factories through JAXP, with a named implementation class as the alternative,
 * chosen by flags from XmlFactorySettings. SAX readers come either from the JAXP SAXParserFactory
 * lookup or from a named factory class loaded by ResourceUtils. The shared
 * XmlFactories.readerCount decides which source is used once readers have been counted.
 * Transformer factories come from the JAXP lookup or a named class. When the result is that named
 * class, it passes through configureFactory, which reads a value from the factory by reflection
 * and hands it to a static method on another class. Failures are wrapped in ChainedException or
 * WrapperException, with messages taken from errorMessages.
 */
package com.lorsatia.xmlfactory;

import com.lorsatia.api.ApiFlags;
import com.lorsatia.api.MethodNames;
import com.lorsatia.core.ChainedException;
import com.lorsatia.core.WrapperException;
import com.lorsatia.resolver.ResourceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * factory for the JAXP versions of the XML factory classes.
 */
public class JaxpXmlFactory implements XmlFactory {
    private static final String saxFactoryClassName =  decodeString(decodeChars(""));
    private static final String transformerFactoryClassName = decodeString(decodeChars(""));
    private static final String transformerFlagKey = decodeString(decodeChars(""));
    private static final String jaxpFlagKey = decodeString(decodeChars(""));
    /**
     * This array mixes messages with names used by configureFactory: entries 0, 2 and 3 are class
     * and method names, and the rest are exception messages.
     */
    private static final String[] errorMessages = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };
    
    
    public DocumentBuilderFactory createDocumentBuilderFactory() {
        return DocumentBuilderFactory.newInstance();
    }

    public XMLReader createXMLReader() throws ChainedException {
        // The no-arg form follows the jaxpFlagKey setting, which is true when unset.
        return createXMLReader(this.isConfigured());
    }

    public XMLReader createXMLReader(boolean defaultFactory) throws ChainedException {
        try {
            SAXParserFactory factory;
            // The JAXP default lookup is used only when requested and while readerCount is zero;
            // once it is non-zero, every call loads the named class. For example, with the flag
            // true and ApiFlags.enabled set, the first call uses SAXParserFactory.newInstance and
            // later calls do not.
            if (!defaultFactory || XmlFactories.readerCount!=0) {
            	String errorMessage = errorMessages[8];
				Class<? extends Object> saxFactory;
                try {
                    saxFactory = ResourceUtils.loadClass(saxFactoryClassName, this);
                } catch (ClassNotFoundException cnfe) {
                    throw new ChainedException(errorMessage, cnfe);
                }
                // loadClass can also report absence by returning null; that case gets the same
                // message and no cause.
                if (saxFactory==null) throw new ChainedException(errorMessage, null);
				
				String errorMessage2 = errorMessages[9];
                try {
                    factory = (SAXParserFactory)saxFactory.newInstance();
                } catch (InstantiationException ie) {
                    throw new ChainedException(errorMessage2, ie);
                } catch (IllegalAccessException iae) {
                    throw new ChainedException(errorMessage2, iae);
                } catch (SecurityException se) {
                    throw new ChainedException(errorMessage2, se);
                }
            }
            else {
                factory = SAXParserFactory.newInstance();
            }
            // Readers are always namespace aware, whichever factory made them.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // The count grows only when ApiFlags.enabled is set, so with the flag off the default
            // lookup stays available on every call.
            if (ApiFlags.enabled) XmlFactories.readerCount++;
            return reader;
		} catch (SAXException se) {
		    throw new ChainedException(errorMessages[10], se);
		} catch (ParserConfigurationException pce) {
            throw new ChainedException(errorMessages[7], pce);
        }
    }


    public TransformerFactory createTransformerFactory() throws WrapperException {
        // Uses the transformerFlagKey setting, true when unset.
        return createTransformerFactory(XmlFactorySettings.getInstance().getBoolean(transformerFlagKey, true));
    }

    public TransformerFactory createTransformerFactory(boolean defaultFactory) throws WrapperException {
        TransformerFactory factory = null;
        // The default path takes whatever JAXP finds and configures it only if it is the named
        // class or a subclass; if that class cannot be loaded, or the found factory is unrelated
        // to it, the factory is returned unconfigured.
        if (defaultFactory) {
            try {
                factory = TransformerFactory.newInstance();
            }
            catch(TransformerFactoryConfigurationError tfce) {
                throw new WrapperException(errorMessages[4], tfce);
            }
            Class<? extends Object> saxonFactory;
            try {
                // A load failure is not an error here, unlike in the else branch.
                saxonFactory = ResourceUtils.loadClass(transformerFactoryClassName, this);
            } catch (ClassNotFoundException cnfe) {
                return factory;
            }
			if ( ! saxonFactory.isAssignableFrom(factory.getClass())) return factory;
        }
        else {
            // Explicit path: the named class must load and be instantiated through its no-arg
            // constructor, and the result is always configured.
            String errorMessage = errorMessages[6];
            Class<? extends Object> saxonFactory;
            try {
                saxonFactory = ResourceUtils.loadClass(transformerFactoryClassName, this);
            } catch (ClassNotFoundException cnfe) {
                throw new WrapperException(errorMessage, cnfe);
            }
			
			String errorMessage2 = errorMessages[5];
            try {
                factory = (TransformerFactory)saxonFactory.newInstance();
            } catch (InstantiationException ie) {
                throw new WrapperException(errorMessage2, ie);
            } catch (IllegalAccessException iae) {
                throw new WrapperException(errorMessage2, iae);
            } catch (SecurityException se) {
                throw new WrapperException(errorMessage2, se);
            }
        }

        configureFactory(factory);
        return factory;
    }
    
    /**
     * Two reflective steps. First, a no-arg method on the factory, whose name MethodNames.resolve
     * derives from errorMessages[2], returns a value. Second, a method on the class named by
     * errorMessages[0], resolved from errorMessages[3], is called with that value and no target
     * object, so it must be static. Every reflective failure becomes a WrapperException with
     * errorMessages[1].
     */
    private void configureFactory(TransformerFactory factory) throws WrapperException {
        try {
        	Class<? extends Object> theClass = factory.getClass();
        	String theName = errorMessages[2];
            // A null parameter array makes getMethod look for a no-arg method.
            Class<?>[] theArgs = null;
            Method getKeyName = theClass.getMethod(MethodNames.resolve(theArgs,theName,theClass), theArgs);
            Object featureName = getKeyName.invoke(factory, (Object[]) null);
            
            theClass = ResourceUtils.loadClass(errorMessages[0], this);
            theName = errorMessages[3];
            // getMethod matches parameter types exactly, so the target method must declare this
            // exact runtime class, not a supertype.
            Class<?>[] extArgs = new Class<?>[]{featureName.getClass()};
            Method setfeature = theClass.getMethod(MethodNames.resolve(extArgs,theName,theClass), extArgs);
            setfeature.invoke(null, featureName);
        }
        catch (SecurityException e) {
            throw new WrapperException(errorMessages[1], e);
        }
        catch (NoSuchMethodException e) {
            throw new WrapperException(errorMessages[1], e);
        }
        catch (IllegalArgumentException e) {
            throw new WrapperException(errorMessages[1], e);
        }
        catch (IllegalAccessException e) {
            throw new WrapperException(errorMessages[1], e);
        }
        catch (InvocationTargetException e) {
            throw new WrapperException(errorMessages[1], e);
        }
        catch (ClassNotFoundException e) {
            throw new WrapperException(errorMessages[1], e);
        }

    }

    public boolean isBundled() {return false;}
    public boolean isJaxp() {return true;}
    /**
     * Read on every call, so a change to the setting affects the next createXMLReader().
     */
    public boolean isConfigured() {return XmlFactorySettings.getInstance().getBoolean(jaxpFlagKey, true);}

    /**
     * A one-char input has its char XORed with 0x2f before decodeString runs; other lengths pass
     * through unchanged.
     */
    private static char[] decodeChars(String arg) {
        char[] result = arg.toCharArray();
        if (result.length == 1) result[0] ^= 0x2f;
        return result;
    }

    // XOR-decodes an encoded string constant with a five-key cycle
    private static String decodeString(char[] arg) {
        int size = arg.length;
        for (int i=0; size>i; i++) {
            // For example, index 3 gives 3%5=3 and key 0x43.
            arg[i] ^= (i%5==0) ? 0x7E : (i%5==1) ? 0x10 : (i%5==2) ? 0x1E : (i%5==3) ? 0x43 : 0x2F;
        }
        return new String(arg).intern();
    }

}
