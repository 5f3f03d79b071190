/*
 * Opens files and URLs as byte streams and decrypts them on the fly when their name ends with a
 * given suffix; it can also wrap output streams for encryption. Each stream gets a fresh Cipher
 * built from a key that is unmasked in place on first use. The algorithm name and error texts come
 * from strings decoded when the class loads.
 */
package com.lorsatia.resolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CipherStreams {

  private static byte[] keyBytes = { };

  /**
   * The method is synchronized so two threads cannot both see the marker byte and unmask the key
   * twice, which would mask it again. After the first pass, byte 14 no longer matches, so later
   * calls skip the loop.
   */
  static synchronized Cipher createCipher(int mode) throws GeneralSecurityException {

    final boolean abort = ResourceUtils.skipLoop;
    // The key bytes are unmasked in place on first use
    if (keyBytes[14] == 'm') {
      int i = 0;
      do {
        keyBytes[i] ^= '5';
        i++;
        if (abort) break;
      } while (i < keyBytes.length);
    }


    // The key spec uses only the 8 bytes starting at offset 5 of the unmasked array.
    final SecretKeySpec skeyspec=new SecretKeySpec(keyBytes, 5, 8, strings[0]);
    try {
      Cipher cipher = Cipher.getInstance(strings[2]);
      cipher.init(mode, skeyspec);      
      return cipher;
    }
    catch (NoSuchAlgorithmException e) {
      throw new GeneralSecurityException(strings[4]);
    }
    catch (NoSuchPaddingException e) {
      throw new GeneralSecurityException(strings[3]);
    }
    catch (InvalidKeyException e) {
      throw new GeneralSecurityException(strings[1]);
    }
  }

  public static InputStream wrapInputStream(InputStream input) throws GeneralSecurityException, IOException {
    return new CipherInputStream(input, createCipher(Cipher.DECRYPT_MODE));
  }
  
  public static OutputStream wrapOutputStream(OutputStream output) throws GeneralSecurityException, IOException {
    return new CipherOutputStream(output, createCipher(Cipher.ENCRYPT_MODE));
  }
  
  /**
   * The file is buffered before any wrapping. Names without the suffix come back as plain buffered
   * streams, and the caller owns and closes the result.
   */
  public static InputStream openFile(File file) throws GeneralSecurityException, IOException {
    InputStream in = new BufferedInputStream(new FileInputStream(file));
    if (file.getName().endsWith(encryptedSuffix)) {
      in = wrapInputStream(in);
    }
    return in;
  }

  /**
   * The suffix test runs on the full external form, so a query or fragment after the suffix leaves
   * the stream undecrypted.
   */
  public static InputStream openUrl(URL url) throws GeneralSecurityException, IOException {
    InputStream in = new BufferedInputStream(url.openStream());
    if (url.toExternalForm().endsWith(encryptedSuffix)) {
      in = wrapInputStream(in);
    }
    return in;
  }

  /**
   * Static fields initialize in text order, after keyBytes but before any outside caller can reach
   * createCipher.
   */
  public static final String encryptedSuffix = decodeString(toXorChars(""));

  private static final String[] strings = new String[5];
  static {
    strings[0] = decodeString(toXorChars(""));
    strings[1] = decodeString(toXorChars(""));
    strings[2] = decodeString(toXorChars(""));
    strings[3] = decodeString(toXorChars(""));
    strings[4] = decodeString(toXorChars(""));
  }
  /**
   * A one-character input gets one extra XOR before decodeString, and longer inputs pass through
   * unchanged.
   */
  private static char[] toXorChars(final String s) {
    final char[] cs = s.toCharArray();
    if (cs.length == 1) {
      cs[0] ^= 22;
    }
    return cs;
  }
  private static String decodeString(final char[] xorChars) {
    for (int i = 0, n = xorChars.length; i < n; ++i) {
      final char ch = xorChars[i];
      final int xorByte;
      // The XOR value cycles every five positions: position 7 uses the case-2 value and position
      // 10 the case-0 value. Results are interned.
      switch (i % 5) {
        case 0: xorByte = 66; break;
        case 1: xorByte = 56; break;
        case 2: xorByte = 11; break;
        case 3: xorByte = 99; break;
        default: xorByte = 22;
      }
      xorChars[i] = (char)(ch ^ xorByte);
    }
    return new String(xorChars).intern();
  }
}
