package com.lorsatia.api;

import com.lorsatia.diff.DiffNode;

/**
 * 
 * Exception that carries a left and a right document. It is reported with error code 111.
 *
 */
public class DocumentPair extends CodedException {

  private static final long serialVersionUID = 1L;
  
  private static final int FLAGS = 111;
  
  private final DiffNode left;
  private final DiffNode right;
  
  private static final String[] parts = {
    decodeChars(decodeChars("")),
    decodeChars(decodeChars("")),
    decodeChars(decodeChars("")),
    decodeChars(decodeChars(""))};
  
  /**
   * Instantiates a DocumentPair object.
   * @param left , the left hand document.
   * @param right , the right hand document.
   */
  public DocumentPair(final DiffNode left, final DiffNode right) {
    super(parts[3] + right.getPath() + parts[2] + parts[0] + left.getPath() + parts[1], 
      FLAGS, ErrorCategory.GENERAL);
    this.left = left;
    this.right = right;
  }

  /**
   * Return the left hand document.
   * @return the left hand document.
   */
  public DiffNode getLeft() {
    return this.left;
  }

  /**
   * Return the right hand document.
   * @return the right hand document.
   */
  public DiffNode getRight() {
    return this.right;
  }  
  
  private static char[] decodeChars(final String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) { c[0] = (char)((int)c[0] ^ 95); }
    return c;
  }
  
  // XORs every character with a key that repeats every five characters.
  private static String decodeChars(final char[] c) {
      for (int i = 0, ln = c.length; i < (ln = ln); ++i) {
        switch(i % 5) {
          case 0 : c[i] = (char)((int)c[i] ^ 44); break;
          case 1 : c[i] = (char)((int)c[i] ^ 58); break;
          case 2 : c[i] = (char)((int)c[i] ^ 75); break;
          case 3 : c[i] = (char)((int)c[i] ^ 123); break;
          default: c[i] = (char)((int)c[i] ^ 95);
        }
      }             
    return new String(c).intern();
  }
  
}
