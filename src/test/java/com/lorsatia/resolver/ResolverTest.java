/*
 * Checks that CatalogResolverChain asks a user-supplied URI or entity resolver first and falls
 * back when it returns null, and that applying a Saxon licence to a fresh
 * ProfessionalConfiguration throws LicenseException.
 */
package com.lorsatia.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.trans.LicenseException;

import org.junit.Test;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import com.saxonica.config.ProfessionalConfiguration;

public class ResolverTest {

  /**
   * A file base URI; relative hrefs that fall back to the catalog are resolved against it.
   */
  private static final String MISSING = "file:/nonexistent/lorsatia/";

  @Test
  public void chainAsksItsResolversInOrder() throws Exception {
    ResolverConfig chain = new CatalogResolverChain();
    final Source mine = new StreamSource("mine");
    chain.setUriResolver(new URIResolver() {
      public Source resolve(String href, String base) throws TransformerException {
        return "mine.xml".equals(href) ? mine : null;
      }
    });
    // The user resolver's own Source is returned, checked by identity.
    assertSame(mine, chain.resolve("mine.xml", MISSING));
    // what the user resolver doesn't know, the catalog answers with its absolute URI
    assertEquals(MISSING + "other.xml", chain.resolve("other.xml", MISSING).getSystemId());

    final InputSource entity = new InputSource("mine.dtd");
    chain.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return "mine.dtd".equals(systemId) ? entity : null;
      }
    });
    assertSame(entity, chain.resolveEntity(null, "mine.dtd"));
    // For a system id that the user resolver returns null on, the chain also returns null.
    assertNull(chain.resolveEntity(null, MISSING + "other.dtd"));
  }

  @Test
  public void saxonLicenseIsRefused() {
    try {
      // Reaching the catch block passes the test; a normal return hits fail.
      SaxonLicense.applyLicenseToConfiguration(new ProfessionalConfiguration());
      fail("no licence is accepted");
    } catch (LicenseException expected) {
    }
  }
}
