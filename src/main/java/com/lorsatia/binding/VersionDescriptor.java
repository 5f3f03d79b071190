package com.lorsatia.binding;

/**
 * Names a component and its version.
 */
public interface VersionDescriptor {

  String getName();

  String getDescription();

  /**
   * Major and minor are separate ints, so compare versions numerically, not as text.
   */
  int getMajorVersion();

  int getMinorVersion();

  String getVersionSuffix();
}
