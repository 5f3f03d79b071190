/*
 * Checks which parser and transformer factory classes each XmlFactory hands out: fixed Xerces and
 * Saxon classes for BundledXmlFactory, and the platform's JAXP defaults for JaxpXmlFactory.
 */
package com.lorsatia.xmlfactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

import org.junit.Test;

public class XmlFactoryTest {

  @Test
  public void bundledFactoryGivesXercesAndSaxon() throws Exception {
    XmlFactory bundled = new BundledXmlFactory();
    assertEquals(org.apache.xerces.parsers.SAXParser.class, bundled.createXMLReader().getClass());
    assertEquals(net.sf.saxon.TransformerFactoryImpl.class, bundled.createTransformerFactory().getClass());
    try {
      // Asking the bundled factory for the default reader must throw IllegalArgumentException.
      // Reaching the empty catch is the pass.
      bundled.createXMLReader(true);
      fail("the bundled factory has no default reader");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void jaxpFactoryGivesThePlatformsFactories() throws Exception {
    XmlFactory jaxp = new JaxpXmlFactory();
    // Classes are compared rather than objects, since each call builds a new instance.
    assertEquals(SAXParserFactory.newInstance().newSAXParser().getXMLReader().getClass(),
        jaxp.createXMLReader().getClass());
    assertEquals(TransformerFactory.newInstance().getClass(), jaxp.createTransformerFactory().getClass());
  }
}
