/*
 * Creates the resolver chain, choosing between two implementation classes by whether the current
 * XML factory is bundled. The chosen class is loaded by name through ResourceUtils and built with
 * its no-argument constructor, so each call returns a new, separate chain.
 */
package com.lorsatia.resolver;

import com.lorsatia.api.DeltaRuntimeException;
import com.lorsatia.xmlfactory.XmlFactory;

public class ResolverFactory {

  private final static String[] strings = new String[5];
  static {
    strings[2] = decodeString(toXorChars(""));
    strings[4] = decodeString(toXorChars(""));
    strings[0] = decodeString(toXorChars(""));
    strings[3] = decodeString(toXorChars(""));
    strings[1] = decodeString(toXorChars(""));
  }

  /**
   * Each reflective failure becomes a DeltaRuntimeException with its own message and the cause
   * attached. A loaded class that does not implement ResolverConfig fails the cast with a
   * ClassCastException, which propagates.
   */
  public static ResolverConfig createResolver() {
    try {
      XmlFactory factory = com.lorsatia.xmlfactory.XmlFactories.getFactory();
      ResolverConfig resolver;
      if (factory.isBundled()) {
        resolver = (ResolverConfig) ResourceUtils.loadClass(strings[2], ResolverConfig.class).newInstance();
      }
      else {
        resolver = (ResolverConfig) ResourceUtils.loadClass(strings[4], ResolverConfig.class).newInstance();
      }
      return resolver;
    } catch (ClassNotFoundException e) {
      throw new DeltaRuntimeException(strings[3], e);
    } catch (IllegalAccessException e) {
      throw new DeltaRuntimeException(strings[0], e);
    } catch (InstantiationException e) {
      throw new DeltaRuntimeException(strings[1], e);
    }    
  }
  
  /**
   * A single-character input receives one extra XOR before the five-value cycle in decodeString.
   */
  private static char[] toXorChars(final String s) {
    final char[] cs = s.toCharArray();
    if (cs.length == 1) {
      cs[0] ^= 47;
    }
    return cs;
  }
  /**
   * Position i is XORed with the value for i modulo 5; for example, position 6 takes the case-1
   * value.
   */
  private static String decodeString(final char[] xorChars) {
    for (int i = 0, n = xorChars.length; i < n; ++i) {
      final char ch = xorChars[i];
      final int xorByte;
      switch (i % 5) {
        case 0: xorByte = 124; break;
        case 1: xorByte = 85; break;
        case 2: xorByte = 121; break;
        case 3: xorByte = 13; break;
        default: xorByte = 47;
      }
      xorChars[i] = (char)(ch ^ xorByte);
    }
    return new String(xorChars).intern();
  }
}
