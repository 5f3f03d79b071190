package com.lorsatia.support;

import java.util.Properties;

/**
 * The entries of a licence, as read from its Properties form.
 */
public class ConfigMap {

  public ConfigMap() {
    version = null;
    limit = -1;
  }


  void load(Properties entries) throws ProcessingException {
    // A missing version stays null.
    version = entries.getProperty("version");
    String size = entries.getProperty("limit");
    try {
      // Spaces around the number are allowed: " 500 " gives 500. A missing limit gives -1, no
      // limit.
      limit = size == null ? -1 : Integer.parseInt(size.trim());
    } catch (NumberFormatException e) {
      // Reports the entry's name with its raw text.
      throw new NamedValueException("limit", size);
    }
  }


  /**
   * The product version that the licence is for.
   */
  public String getVersion() {
    return version;
  }


  /**
   * The largest document size allowed, or -1 for no limit.
   */
  public int getLimit() {
    return limit;
  }


  private String version;


  private int limit;

}
