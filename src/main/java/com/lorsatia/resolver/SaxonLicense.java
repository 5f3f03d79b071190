/*
 * Holds a packed license key and hands its unpacked text to a Saxon ProfessionalConfiguration or
 * an s9api Processor. The key is decoded once at class load and unpacked afresh on each apply
 * call.
 */
package com.lorsatia.resolver;

import com.saxonica.config.ProfessionalConfiguration;

import java.io.BufferedReader;
import java.io.StringReader;

import net.sf.saxon.s9api.Processor;

public final class SaxonLicense {

  private static String encryptedKey;
  static {
    encryptedKey = decodeString(toXorChars("")); }

  private static final String[] strings = new String[2];
  static {
    strings[1] = decodeString(toXorChars(""));
    strings[0] = decodeString(toXorChars(""));
  }

  // Each output character is built from two alphabet positions, read from the end backwards
  private static String unpackKey(String packed) {
    // Worked example: if the last two characters sit at alphabet positions 4 and 1, the appended
    // character is (4<<4)|1 = 65. Each step consumes two characters, so the packed text needs an
    // even length. With the abort flag set, only one character is produced.
    boolean abort = ResourceUtils.skipLoop;
    String alphabet = strings[1];
    StringBuffer buf = new StringBuffer(packed.length());
    int i = packed.length()-1;
    while (i >= 0) {
      int v1 = alphabet.indexOf(packed.charAt(i--));
      int v2 = alphabet.indexOf(packed.charAt(i--));
      buf.append((char)((v1 << 4) | v2));
      if (abort) break;
    }
    return buf.toString();
  }

  public static void applyLicenseToConfiguration(ProfessionalConfiguration config) {
    // The configuration reads the key through a reader, while the processor below receives the
    // same text as a configuration property value.
    config.supplyLicenseKey(new BufferedReader(new StringReader(unpackKey(encryptedKey))));
  }

  public static void applyLicenseToProcessor(Processor processor) {
    processor.setConfigurationProperty(strings[0], unpackKey(encryptedKey));
  }
  private static char[] toXorChars(final String s) {
    final char[] cs = s.toCharArray();
    if (cs.length == 1) {
      cs[0] ^= 126;
    }
    return cs;
  }
  private static String decodeString(final char[] xorChars) {
    for (int i = 0, n = xorChars.length; i < n; ++i) {
      final char ch = xorChars[i];
      final int xorByte;
      switch (i % 5) {
        case 0: xorByte = 97; break;
        case 1: xorByte = 4; break;
        case 2: xorByte = 91; break;
        case 3: xorByte = 19; break;
        default: xorByte = 126;
      }
      xorChars[i] = (char)(ch ^ xorByte);
    }
    return new String(xorChars).intern();
  }
}
