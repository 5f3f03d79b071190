package com.lorsatia.diff;

/**
 * A representation of a generic DOM-like node providing information.
 */
public interface DiffNode {
  public static final int KIND_ONE = 1;
  public static final int KIND_TWO = 2;
  boolean isElement();
  boolean isAttribute();
  boolean isText();
  boolean sameAs(DiffNode other);
  String getLabel();
  String getPath();
  String resolveAgainst( DiffNode node );
}
