package com.lorsatia.api;

/**
 * Exception that carries a width and a height. It is reported with error code 11.
 */
public class Dimensions extends CategorizedException {

  private static final long serialVersionUID = 1L;
  
private static final int FLAGS = 11;
  private final int width;
  private final int height;
  
  private static final String[] parts = {decodeChars(decodeChars("")),
    decodeChars(decodeChars(""))};

  /**
   * Instantiates a Dimensions object.
   * @param width , the width.
   * @param height , the height.
   */
  public Dimensions(final int width, final int height) {
    super(parts[0] + width + parts[1] + height + "", 
      FLAGS, ErrorCategory.GENERAL);
    this.width = width;
    this.height = height;
  }

  /**
   * Return the width.
   * @return the width.
   */
  public int getWidth() {
    return this.width;
  }

  /**
   * Return the height.
   * @return the height.
   */
  public int getHeight() {
    return this.height;
  }

  private static char[] decodeChars(final String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) { c[0] = (char)((int)c[0] ^ 37); }
    return c;
  }
  
  // XORs every character with a key that repeats every five characters.
  private static String decodeChars(final char[] c) {
      for (int i = 0, ln = c.length; i < (ln = ln); ++i) {
        switch(i % 5) {
          case 0 : c[i] = (char)((int)c[i] ^ 91); break;
          case 1 : c[i] = (char)((int)c[i] ^ 11); break;
          case 2 : c[i] = (char)((int)c[i] ^ 99); break;
          case 3 : c[i] = (char)((int)c[i] ^ 11); break;
          default: c[i] = (char)((int)c[i] ^ 37);
        }
      }             
    return new String(c).intern();
  }
}
