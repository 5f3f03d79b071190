package com.lorsatia.xmlfactory;

import com.lorsatia.prefs.PreferenceNode;

/**
 * The user's settings for the XML factories, kept as user preferences.
 */
public final class XmlFactorySettings extends PreferenceNode {

  /**
   * The only instance, since the constructor is private.
   */
  private static final XmlFactorySettings instance = new XmlFactorySettings();

  private XmlFactorySettings() {
    super("com/lorsatia/xmlfactory");
  }

  public static XmlFactorySettings getInstance() {
    return instance;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return getPreferences().getBoolean(key, defaultValue);
  }
}
