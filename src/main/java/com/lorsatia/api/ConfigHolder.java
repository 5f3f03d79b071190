package com.lorsatia.api;

import com.lorsatia.diff.DiffNode;

/**
 * <p>Exception that carries a configuration node. It is reported with error code 106.
 */
public class ConfigHolder extends CodedException {

  private static final long serialVersionUID = 1L;
  
private static final int FLAGS = 106;
  
  private final DiffNode config;
  
  private static final String[] configParts = {decodeChars(decodeChars("")),
    decodeChars(decodeChars(""))};
  
  /**
   * Instantiates a ConfigHolder object.
   * @param config , the configuration node
   */
  public ConfigHolder (final DiffNode config) {
    super(configParts[0] + config.getPath() + configParts[1], 
      FLAGS, ErrorCategory.GENERAL);
    this.config = config;
  }

  /**
   * @return the configuration node.
   */
  public DiffNode getConfig() {
    return config;
  }

  
  private static char[] decodeChars(final String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) { c[0] = (char)((int)c[0] ^ 9); }
    return c;
  }
  
  // XORs every character with a key that repeats every five characters.
  private static String decodeChars(final char[] c) {
      for (int i = 0, ln = c.length; i < (ln = ln); ++i) {
        switch(i % 5) {
          case 0 : c[i] = (char)((int)c[i] ^ 60); break;
          case 1 : c[i] = (char)((int)c[i] ^ 30); break;
          case 2 : c[i] = (char)((int)c[i] ^ 87); break;
          case 3 : c[i] = (char)((int)c[i] ^ 69); break;
          default: c[i] = (char)((int)c[i] ^ 9);
        }
      }             
    return new String(c).intern();
  }
}
