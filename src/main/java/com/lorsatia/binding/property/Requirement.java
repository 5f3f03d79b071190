package com.lorsatia.binding.property;

import com.lorsatia.prefs.PreferenceNode;

/**
 * The preference node that keeps the required, or the optional, properties of a pipeline.
 */
public class Requirement extends PreferenceNode {

  public static final Requirement REQUIRED = new Requirement("com/lorsatia/binding/required");

  public static final Requirement OPTIONAL = new Requirement("com/lorsatia/binding/optional");

  /**
   * The constructor is private, so REQUIRED and OPTIONAL are the only instances and can be
   * compared by identity.
   */
  private Requirement(String name) {
    super(name);
  }
}
