package com.lorsatia.xmlfactory;

import java.util.Map;
import java.util.Properties;

/**
 * Named features of the XML factories and resolvers, each "true" or "false" or a value.
 * {@link #apply()} hands them to the factories and the catalog manager as system properties.
 */
public class FactoryFeatures {

  /**
   * Built from the empty defaults, so the shared instance sets nothing and reports every feature
   * disabled.
   */
  private static final FactoryFeatures instance = new FactoryFeatures(defaults());

  private final Properties features;

  public FactoryFeatures(Properties features) {
    // Kept, not copied: later changes to this Properties show here.
    this.features = features;
  }

  /**
   * The features set unless a caller says otherwise; this build sets none.
   */
  public static Properties defaults() {
    return new Properties();
  }

  public static FactoryFeatures getInstance() {
    return instance;
  }

  public boolean isEnabled(String name) {
    // A missing value, or anything but "true" in any case, counts as disabled.
    return Boolean.parseBoolean(features.getProperty(name));
  }

  /**
   * Sets each feature as a system property, where it isn't set already.
   */
  public void apply() {
    for (Map.Entry<Object, Object> feature : features.entrySet()) {
      // A property set already, such as one given with -D, is left as it is. Keys and values must
      // be Strings or the casts throw.
      if (System.getProperty((String) feature.getKey()) == null) {
        System.setProperty((String) feature.getKey(), (String) feature.getValue());
      }
    }
  }
}
