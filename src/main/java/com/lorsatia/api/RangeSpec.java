package com.lorsatia.api;

import com.lorsatia.diff.DiffNode;

/**
 * Exception that carries two nodes; its error code is taken from the given mode.
 *
 */
public class RangeSpec extends CodedException {
  
  public static final Mode primaryMode = Mode.PRIMARY;
  public static final Mode secondaryMode = Mode.SECONDARY;
  public static final Mode tertiaryMode = Mode.TERTIARY;

  private static final long serialVersionUID = 1L;
  
  private final DiffNode first;
  private final DiffNode second;
  
  private static final String[] parts = {decodeChars(decodeChars("")),
    decodeChars(decodeChars("")),
    decodeChars(decodeChars(""))};
  
  /**
   * Instantiates a RangeSpec object.
   * @param mode, the mode that supplies the error code.
   * @param primary, the first node.
   * @param secondary, the second node.
   */
  public RangeSpec(final Mode mode,final DiffNode primary, final DiffNode secondary) {
    super(parts[2] + primary.resolveAgainst(primary) + parts[1] + parts[2] + 
      secondary.resolveAgainst(secondary) + parts[0], 
      mode.getCode(), ErrorCategory.GENERAL);
    this.first = primary;
    this.second = secondary;
  }

  /**
   * Return the first node.
   * @return the first node.
   */
  public DiffNode getFirst() {
    return this.first;
  }

  /**
   * Return the second node.
   * @return the second node.
   */
  public DiffNode getSecond() {
    return this.second;
  }
  
 private static char[] decodeChars(final String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) { c[0] = (char)((int)c[0] ^ 101); }
    return c;
  }
  
  // XORs every character with a key that repeats every five characters.
  private static String decodeChars(final char[] c) {
      for (int i = 0, ln = c.length; i < (ln = ln); ++i) {
        switch(i % 5) {
          case 0 : c[i] = (char)((int)c[i] ^ 85); break;
          case 1 : c[i] = (char)((int)c[i] ^ 54); break;
          case 2 : c[i] = (char)((int)c[i] ^ 53); break;
          case 3 : c[i] = (char)((int)c[i] ^ 113); break;
          default: c[i] = (char)((int)c[i] ^ 101);
        }
      }             
    return new String(c).intern();
  }
}
