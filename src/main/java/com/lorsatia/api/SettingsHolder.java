package com.lorsatia.api;

import com.lorsatia.diff.DiffNode;

/**
 * <p>Exception that carries a settings node. It is reported with error code 107.
 */
public class SettingsHolder extends CodedException {

  private static final long serialVersionUID = 1L;
  
private static final int FLAGS = 107;
  
  private final DiffNode settings;
  
  private static final String[] settingsParts = {decodeChars(decodeChars("")), 
    decodeChars(decodeChars(""))};
  
  /**
   * Instantiates a SettingsHolder object.
   * @param settings , the settings node
   */
  public SettingsHolder (final DiffNode settings) {
    super(settingsParts[0] + settings.getPath() + settingsParts[1], 
      FLAGS, ErrorCategory.GENERAL);
    this.settings = settings;
  }

  /**
   * @return the settings node.
   */
  public DiffNode getSettings() {
    return settings;
  }

private static char[] decodeChars(final String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) { c[0] = (char)((int)c[0] ^ 39); }
    return c;
  }
  
  // XORs every character with a key that repeats every five characters.
  private static String decodeChars(final char[] c) {
      for (int i = 0, ln = c.length; i < (ln = ln); ++i) {
        switch(i % 5) {
          case 0 : c[i] = (char)((int)c[i] ^ 37); break;
          case 1 : c[i] = (char)((int)c[i] ^ 81); break;
          case 2 : c[i] = (char)((int)c[i] ^ 103); break;
          case 3 : c[i] = (char)((int)c[i] ^ 126); break;
          default: c[i] = (char)((int)c[i] ^ 39);
        }
      }             
    return new String(c).intern();
  }
}
