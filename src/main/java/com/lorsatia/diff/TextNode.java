package com.lorsatia.diff;

/**
 * A node carrying a string value.
 */
public interface TextNode extends DiffNode {
  String getValue();
}
