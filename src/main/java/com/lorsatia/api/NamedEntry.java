package com.lorsatia.api;

/**
 * <p>Exception that carries a name. It is reported with error code 60.</p>
 */
public class NamedEntry extends CodedException {

  private static final long serialVersionUID = 1L;
  
private static final int FLAGS = 60;
  private final String name;
  
  private static final String[] nameParts = {decodeChars(decodeChars("")),
    decodeChars(decodeChars(""))};

  /**
   * Creates the exception for the given name.
   * @param name , the name of the named entry.
   */
  public NamedEntry(final String name) {
    super(nameParts[0] + name + nameParts[1], 
      FLAGS, ErrorCategory.GENERAL);
    this.name = name;
  }

  /**
   * @return the name of the named entry.
   */
  public String getName() {
    return this.name;
  }

private static char[] decodeChars(final String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) { c[0] = (char)((int)c[0] ^ 36); }
    return c;
  }
  
  // XORs every character with a key that repeats every five characters.
  private static String decodeChars(final char[] c) {
      for (int i = 0, ln = c.length; i < (ln = ln); ++i) {
        switch(i % 5) {
          case 0 : c[i] = (char)((int)c[i] ^ 106); break;
          case 1 : c[i] = (char)((int)c[i] ^ 98); break;
          case 2 : c[i] = (char)((int)c[i] ^ 75); break;
          case 3 : c[i] = (char)((int)c[i] ^ 97); break;
          default: c[i] = (char)((int)c[i] ^ 36);
        }
      }             
    return new String(c).intern();
  }
  
}
