/*
 * Opens URLs as input streams. URLs starting with a fixed prefix are treated as class-path
 * resources, and every other URL goes to its own openStream.
 */
package com.lorsatia.resolver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;


public class ClasspathUrlHandler
{
  public static final ClasspathUrlHandler instance = new ClasspathUrlHandler();

  private static final String[] strings = new String[2];
  static {
    strings[1] = decodeString(toXorChars(""));
    strings[0] = decodeString(toXorChars(""));
  }

  public InputStream openStream(URL url) throws IOException
  {
    InputStream is = null;
    String urlString = url.toString();
    // The text after the prefix is the resource name, looked up first through the loader that
    // loaded this class.
    if (urlString.startsWith(strings[1])) {
      ClassLoader classLoader = this.getClass().getClassLoader();
      String resourceName = urlString.substring(strings[1].length());
      is = classLoader.getResourceAsStream(resourceName);
      if (is == null) {
        // Fall back to the thread's context class loader
        is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
      }
      // A resource missing from both loaders raises FileNotFoundException naming it, so a prefixed
      // URL never yields null.
      if (is == null) {
        throw new FileNotFoundException(strings[0] + resourceName + "");
      }
    }
    else {
      is = url.openStream();
    }
    return is;
  }
  private static char[] toXorChars(final String s) {
    final char[] cs = s.toCharArray();
    if (cs.length == 1) {
      cs[0] ^= 80;
    }
    return cs;
  }
  /**
   * Each character is XORed with one of five values, chosen by its position modulo 5, and the
   * result is interned.
   */
  private static String decodeString(final char[] xorChars) {
    for (int i = 0, n = xorChars.length; i < n; ++i) {
      final char ch = xorChars[i];
      final int xorByte;
      switch (i % 5) {
        case 0: xorByte = 24; break;
        case 1: xorByte = 66; break;
        case 2: xorByte = 18; break;
        case 3: xorByte = 97; break;
        default: xorByte = 80;
      }
      xorChars[i] = (char)(ch ^ xorByte);
    }
    return new String(xorChars).intern();
  }
}
