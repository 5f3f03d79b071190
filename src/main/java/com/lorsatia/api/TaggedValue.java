package com.lorsatia.api;

/**
 * <p>Exception that carries a label. It is reported with error code 62.</p>
 */
public class TaggedValue extends CodedException {

  private static final long serialVersionUID = 1L;
  
  private static final int FLAGS = 62;
  
  private final String label;
  
  private static final String[] labelParts = {
    decodeChars(decodeChars("")),
    decodeChars(decodeChars("")),
    decodeChars(decodeChars(""))};

  /**
   * Creates the exception for the given label.
   * @param label , the label.
   */
  public TaggedValue(final String label) {
    super(labelParts[2] + label + labelParts[1] + labelParts[0], 
      FLAGS, ErrorCategory.GENERAL);
    this.label = label;
  }

  /**
   * @return the label.
   */
  public String getLabel() {
    return this.label;
  }

  private static char[] decodeChars(final String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) { c[0] = (char)((int)c[0] ^ 93); }
    return c;
  }
  
  // XORs every character with a key that repeats every five characters.
  private static String decodeChars(final char[] c) {
      for (int i = 0, ln = c.length; i < (ln = ln); ++i) {
        switch(i % 5) {
          case 0 : c[i] = (char)((int)c[i] ^ 52); break;
          case 1 : c[i] = (char)((int)c[i] ^ 92); break;
          case 2 : c[i] = (char)((int)c[i] ^ 46); break;
          case 3 : c[i] = (char)((int)c[i] ^ 118); break;
          default: c[i] = (char)((int)c[i] ^ 93);
        }
      }             
    return new String(c).intern();
  }
}
