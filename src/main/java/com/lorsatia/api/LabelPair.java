package com.lorsatia.api;

/**
 * 
 * Exception that carries two labels. It is reported with error code 49.
 *
 */
public class LabelPair extends CodedException {

  private static final long serialVersionUID = 1L;
  
  private static final int FLAGS = 49;
  
  
  private final String first;
  private final String second;
  
  private static final String[] parts = {decodeChars(decodeChars("")),
    decodeChars(decodeChars("")),
    decodeChars(decodeChars(""))};
  
  /**
   * Instantiates a LabelPair object.
   * @param first, the first label.
   * @param second, the second label.
   */
  public LabelPair(final String first, final String second) {
    super(parts[0] + second + parts[1] + first + parts[2], 
      FLAGS, ErrorCategory.GENERAL);
    this.first = first;
    this.second = second;
  }

  /**
   * Returns the first label.
   * @return the first label.
   */
  public String getFirst() {
    return this.first;
  }

  /**
   * Returns the second label.
   * @return the second label.
   */
  public String getSecond() {
    return this.second;
  }

  
  private static char[] decodeChars(final String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) { c[0] = (char)((int)c[0] ^ 6); }
    return c;
  }
  
  // XORs every character with a key that repeats every five characters.
  private static String decodeChars(final char[] c) {
      for (int i = 0, ln = c.length; i < (ln = ln); ++i) {
        switch(i % 5) {
          case 0 : c[i] = (char)((int)c[i] ^ 74); break;
          case 1 : c[i] = (char)((int)c[i] ^ 1); break;
          case 2 : c[i] = (char)((int)c[i] ^ 48); break;
          case 3 : c[i] = (char)((int)c[i] ^ 19); break;
          default: c[i] = (char)((int)c[i] ^ 6);
        }
      }             
    return new String(c).intern();
  }
  
}
