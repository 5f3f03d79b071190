package com.lorsatia.settings;

import java.io.File;

/**
 * The user's settings directory, where user files such as pipeline definitions are found:
 * the directory named by the system property {@code com.lorsatia.settings}, else the user's home.
 */
public class Settings {

  private File directory;

  public void load() {
    // Read once here; resolvePath before load gives a null directory, so paths resolve against the
    // working directory.
    directory = new File(System.getProperty("com.lorsatia.settings", System.getProperty("user.home")));
  }

  /**
   * @return the path resolved against the settings directory
   */
  public String resolvePath(String path) {
    return new File(directory, path).getPath();
  }
}
