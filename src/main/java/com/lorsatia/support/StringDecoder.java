/*
 * Turns long arrays into strings and back: element 0 seeds java.util.Random, each later long is
 * xored with the next nextLong() output and written as eight little-endian bytes, and the bytes
 * are decoded with charsetName up to the first NUL char. toLongs and encode run the reverse path
 * from a fresh nonzero seed; toLongs returns the array, and encode returns text listing each long
 * in upper-case hex with an L suffix, followed by the escaped input. readLong, writeLong and
 * xorBlocks share one layout of eight bytes per long, so a change to one must be matched in the
 * others.
 */
package com.lorsatia.support;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Strings held as long arrays: the first element seeds a random generator
 * whose output is xor-ed with the remaining elements to give the bytes.
 */
public final class StringDecoder {

  /**
   * Walks from the last byte down, shifting left, so bytes[offset] lands in the low byte; near the
   * array end fewer bytes are read and the high bytes stay zero. Example: {0x01, 0x02} at offset 0
   * gives 0x0201.
   */
  private static final long readLong(byte[] bytes, int offset)
  {
    int offsetPlus8 = Math.min(bytes.length, offset + 8);
    long ret = 0;
    for (int i = offsetPlus8; --i >= offset;) {
      ret = (ret << 8) | (bytes[i] & 0xff);  
    }
    return ret;
  }


  /**
   * Inverse of readLong: writes the low byte first, shifts right each step, and drops bytes that
   * would fall past the array end.
   */
  private static final void writeLong(long l, byte[] bytes, int offset)
  {
    int offsetPlus8 = Math.min(bytes.length, offset + 8);
    for (int i = offset; i < offsetPlus8; ++i) {
      bytes[i] = (byte) (0xff & l);
      l = l >> 8;
    }
  }


  private static final String charsetName =
    new String(new char[]{});
  

  public static String encode(String s)
  {
    // Rejected because the constructor cuts decoded text at the first NUL char, so such a string
    // could not come back intact.
    if (s.indexOf(0) != -1) {
      throw new IllegalArgumentException(
          new StringDecoder(new long[]{}).
            toString());
    }

    byte[] b;
    try {
      b = s.getBytes(charsetName);
    } catch(UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }

    long x = 0;
    Random prng = new Random();
    // Zero is drawn again, so the stored seed is never 0.
    while (x == 0) {
      x = prng.nextLong();
    }
    // A new generator from that seed gives the same xor stream the constructor will rebuild from
    // the first long.
    prng = new Random(x);
    StringBuffer sb = new StringBuffer(new StringDecoder(
      new long[]{}
        ).toString());
    appendHex(sb, x);
    // One long per started block of eight bytes: a 9-byte input gives two longs, the second
    // holding one real byte and seven zero bytes.
    long[] xorBytes = xorBlocks(prng, b);
    for (int i = 0; i < xorBytes.length; ++i) {
      sb.append(lookupStrings[0]);
      appendHex(sb, xorBytes[i]);
    }
    sb.append(new StringDecoder(new long[]{}).toString());
    // replaceAll reads its arguments as a regular expression and as replacement syntax, not as
    // literal text.
    String escapedS = s.replaceAll(lookupStrings[1],
        new StringDecoder(new long[]{7866777055383403009L, -5101749501440392498L}).toString());
    escapedS = escapedS.replaceAll("\"",
        new StringDecoder(new long[]{-8797265930671803829L, -5738757606858957305L}).toString() );
    sb.append(escapedS);
    sb.append(new StringDecoder(new long[]{-4228881123273879289L, 1823585417647083411L}).toString());
    return sb.toString();
  }

  
  /**
   * Same steps as encode without the NUL check, returning the seed at index 0 followed by the xor
   * blocks, so the result can be passed straight to the constructor.
   */
  public static long[] toLongs(String s) {

    byte[] b;
    try {
      b = s.getBytes(charsetName);
    } catch(UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }

    long x = 0;
    Random prng = new Random();
    while (x == 0) {
      x = prng.nextLong();
    }
    prng = new Random(x);
    long[] xorBytes = xorBlocks(prng, b);

    long[] finalLongs = new long[xorBytes.length + 1];
    finalLongs[0] = x;
    for (int i = 0; i < xorBytes.length; ++i) {
      finalLongs[i + 1] = xorBytes[i];
    }
    return finalLongs;
  }


  /**
   * Draws one nextLong() per eight-byte block in order, so the generator must be fresh from its
   * seed for the constructor to undo it; an empty array draws nothing and yields an empty result.
   */
  public static long[] xorBlocks(Random prng, byte[] bytes) {
    int len = bytes.length;

    List<Long> conv = new ArrayList<Long>();

    for(int i = 0; i < len; i += 8) {
      long nextRandom = prng.nextLong();
      long toXor = readLong(bytes, i);
      conv.add(nextRandom ^ toXor);
    }

    long[] arr = new long[conv.size()];
    for(int i = 0; i < conv.size(); ++i) {
      arr[i] = conv.get(i);
    }
    return arr;
  }


  /**
   * Long.toHexString prints the unsigned form, so a negative long appears as sixteen digits, e.g.
   * -1 becomes FFFFFFFFFFFFFFFF.
   */
  private static final void appendHex(StringBuffer sb, long l)
  {
    sb.append(lookupStrings[2]);
    sb.append(Long.toHexString(l).toUpperCase());
    sb.append('L');
  }


  private static final String[] lookupStrings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};


  /**
   * Makes a buffer of 8*(n-1) bytes and writes each long after the seed, xored with the next
   * generator output, at offset 8*(i-1).
   */
  public StringDecoder(long[] longs)
  {
    int lenP1 = longs.length;
    // An array of length 1, holding only a seed, passes this check and decodes to no bytes.
    if (lenP1 == 0 || charsetName.length() == 0) {
      this.value = "";
      return;
    }
    byte[] b = new byte[8 * (lenP1 - 1)];

    long x = longs[0];
    Random prng = new Random(x);
    for (int i = 1; i < lenP1; ++i) {
      long nextRandom = prng.nextLong();
      writeLong(longs[i] ^ nextRandom, b, 8 * (i - 1));
    }

    String tmp;
    try {
      tmp = new String(b, charsetName);
    } catch(UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
    // Cutting at the first NUL drops the zero padding left in the last eight-byte block.
    int terminator = tmp.indexOf(0);
    this.value = (terminator != -1 ? tmp.substring(0, terminator) : tmp);
  }


  public String toString() {
    return this.value;
  }


  private final String value;
  
  private static char[] decodeChars(String str) {
    char[] chars = str.toCharArray();
    // Only a one-char input gets this extra xor before decodeString applies its repeating key.
    if (chars.length == 1) {
      chars[0] ^= 0x34;
    }

    return chars;
  }


  // xor each character with a five-character repeating key
  private static String decodeString(char[] chars) {
    for (int i = 0, charslen = chars.length; i < charslen; ++i) {
      // The key index is i mod 5, so the sixth char is xored with the first key char again.
      chars[i] ^= "\u001A\u0017dQ4".charAt(i%5);
    }

    return new String(chars).intern();
  }
  
}
