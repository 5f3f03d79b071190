/*
 * Wraps one position in a SymbolTable as a text node for diffing. The constructor turns that
 * position into a word index once, and getValue, equals, hashCode and toString all work from that
 * index. Two locators at different positions are therefore equal when they hold the same word, and
 * sameAs accepts any TextNode whatever its text.
 */
package com.lorsatia.diff.process;

import com.lorsatia.diff.DiffNode;
import com.lorsatia.diff.TextNode;

/**
 * A SymbolLocator subclass that represents a text node.
 */
public class NameLocator extends SymbolLocator implements TextNode {
  int nameIndex;
  
  public NameLocator(SymbolTable source, int index) {
    super();
    this.source = source;
    this.index = index;
    this.nameIndex = this.source.getWordIndex(this.index);
  }
  
  public String getValue() {
    return source.getContext().words.get(nameIndex);
  }
  
  public boolean isElement() {
    return false;
  }
  
  public boolean isAttribute() {
    return false;
  }
  
  public boolean isText() {
    return true;
  }
  
  public boolean sameAs(DiffNode other) {
    return other instanceof TextNode;
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof NameLocator) {
      return nameIndex == ((NameLocator) other).nameIndex;
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    return nameIndex;
  }
  
  public String toString() {
    return getValue();
  }
  
  public int getNameIndex() {
    return nameIndex;
  }
}
