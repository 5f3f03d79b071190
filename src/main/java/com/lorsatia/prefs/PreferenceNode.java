package com.lorsatia.prefs;

import java.util.prefs.Preferences;

/**
 * Holds a user preference node, found by name below the user root.
 */
public class PreferenceNode {

  private Preferences preferences ;
  
  /**
   * Create a preference node
   *
   * @param name of the preference node
   */
  protected PreferenceNode(String name) {
    preferences = Preferences.userRoot().node( name );
  }

  public Preferences getPreferences() {
   return preferences;
 }
  
  public static boolean guardFlag = false ;
}
