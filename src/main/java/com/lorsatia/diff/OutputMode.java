/*
 * Fixed set of output modes: the constructor is private, so PLAIN and DEFAULT are the only
 * instances, each labelled by a string built at class load and returned by toString.
 */
package com.lorsatia.diff;

public class OutputMode {
  private final String label;
  public static final OutputMode PLAIN = new OutputMode( xorString( xorChars( "" ) ) );
  /** Default output mode **/
  public static final OutputMode DEFAULT = new OutputMode( xorString( xorChars( "" ) ) );

  private OutputMode( String string ) {
    label = string;
  }

  @Override
  public String toString(  ) {
    return label;
  }

  /**
   * A single-char input is XORed with one constant and other inputs pass through; xorString then
   * masks each char by its index modulo 5.
   */
  private static char[] xorChars( String encodedString ) {
    char[] sb = encodedString.toCharArray();
    if (sb.length == 1) {
      int cc = (int)sb[0];
      char nc = (char)(cc ^ 0x55);
      sb[0] = nc;
    }
    return sb;
  }

  private static String xorString( char[] sb ) {
    for (int i=0, l=sb.length; i < l; i++) {
      int c = (int)sb[i];
      int mask = 0;
      int im = i % 5;
      if (im != 0) {
        mask = (im != 1) ? ((im != 2) ? ((im != 3) ? 85 : 106) : 93) : 52;
      }
      else {
        mask = 111;
      }
      int nc = c ^ mask;
      sb[i] = (char)nc;
    }
    return new String(sb).intern();
  }

}
