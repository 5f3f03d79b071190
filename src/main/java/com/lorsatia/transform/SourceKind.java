package com.lorsatia.transform;

/**
 * What a {@link StylesheetSource} is given as.
 */
public enum SourceKind {
  /**
   * Reordering changes ordinal() and compareTo of the constants.
   */
  CLASS, URL, FILE, EXECUTABLE
}
