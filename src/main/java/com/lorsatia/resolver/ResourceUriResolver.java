/*
 * Resolves references that end in one of two suffixes into SAX sources read through CipherStreams,
 * so matching encrypted resources are decrypted while they are parsed. Any other href, and any I/O
 * or security failure, yields null so the enclosing chain can try its next resolver.
 */
package com.lorsatia.resolver;

import com.lorsatia.core.ChainedException;
import com.lorsatia.xmlfactory.XmlFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

public class ResourceUriResolver implements URIResolver
{

  private static final String[] strings = new String[2];
  static {
    strings[1] = decodeString(toXorChars(""));
    strings[0] = decodeString(toXorChars(""));
  }

  @Override
  public Source resolve(String href, String base) throws TransformerException
  {

    try {
      // Only hrefs with either suffix are handled; all others fall through to the final null.
      if (href.endsWith(strings[0])
          || href.endsWith(strings[1])) {
        URL baseUrl = null;
        // An empty or malformed base leaves baseUrl null, so only an absolute href can still form
        // a URL.
        if (base != null && !base.equals("")) {
          try {
            baseUrl = new URL(base);
          } catch (MalformedURLException mue) {
            // ignore try to form a URL with the href anyway
          }
        }
        // An href ending in the first suffix gets the second suffix appended and is opened under
        // that longer name. An href already ending in the second suffix is used as is.
        final URL url = new URL(baseUrl, href + (href.endsWith(strings[0]) ? 
          strings[1] :
          ""));
        final InputSource is = new InputSource(CipherStreams.openUrl(url));
        // Setting the system id lets relative references inside the resource resolve against its
        // own location.
        is.setSystemId(url.toExternalForm());
        try {
          final XmlFactory xmlFactory = com.lorsatia.xmlfactory.XmlFactories.getFactory();
          return new SAXSource(xmlFactory.createXMLReader(), is);
        } catch (ChainedException e) {
          // The already opened stream is closed before giving up, since no SAXSource will own it.
          is.getByteStream().close();
          return null;
        }
      }
    } catch (IOException e) {
      // continue with next strategy
    } catch (GeneralSecurityException e) {
      // continue with next strategy
    }
    // All strategies to resolve the URI have failed
    return null;
  }
  private static char[] toXorChars(final String s) {
    final char[] cs = s.toCharArray();
    if (cs.length == 1) {
      cs[0] ^= 54;
    }
    return cs;
  }
  /**
   * Each character is XORed with a value picked by its position modulo 5.
   */
  private static String decodeString(final char[] xorChars) {
    for (int i = 0, n = xorChars.length; i < n; ++i) {
      final char ch = xorChars[i];
      final int xorByte;
      switch (i % 5) {
        case 0: xorByte = 13; break;
        case 1: xorByte = 88; break;
        case 2: xorByte = 23; break;
        case 3: xorByte = 52; break;
        default: xorByte = 54;
      }
      xorChars[i] = (char)(ch ^ xorByte);
    }
    return new String(xorChars).intern();
  }
}
