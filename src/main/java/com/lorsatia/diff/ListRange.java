/*
 * Presents a window of start and length over a list of DiffNode children as a DiffSequence for the
 * diff code. The element constructor covers all of an element's children. The sequence constructor
 * opens a sub-window on another ListRange and reuses that range's list instead of copying it.
 * matches turns caller indices into list positions through the index shift and then compares the
 * two nodes with an EqualityTest. getEffectiveLength lets an override set by setOverrideLength
 * replace the span length.
 */
package com.lorsatia.diff;

import com.lorsatia.api.DeltaRuntimeException;

import java.util.List;

/* ListRange
 * 
 * Represents an ordered list of Node objects, which will be referred to by
 * the way that they are used in the diff algorithm.
 */
class ListRange implements DiffSequence {
  private int start, length;
  
  private List<DiffNode> items;
  
  /**
   * Offset used by toGlobalIndex; while it stays at 0, index i maps to list position i - 1.
   */
  private int shift = 0;
  /**
   * A negative value means no override, so getEffectiveLength falls back to the span length.
   */
  private int explicitLength = -1;
  
  private static final String[] encodedStrings = {
    /*   0 */ unscramble (scramble ("")),
    /*   1 */ unscramble (scramble ("")),
    /*   2 */ unscramble (scramble ("")),
  };

  protected ListRange(ElementNode node) {
    start = 0;
    items = node.getElements();
    length = items.size();
  }

  /**
   * Only ListRange inputs are accepted because the new window shares the other range's item list;
   * start and length are not checked against the list size.
   */
  protected ListRange(DiffSequence seq, int start, int length) {    
    if (seq instanceof ListRange) {
      items = ((ListRange)seq).items;
    }
    else { throw new DeltaRuntimeException (encodedStrings [1]); }
    
    this.start = start;
    this.length = length;
  }

  public int getOffset() {
    return start;
  }

  public int getSpanLength() {
    return length;
  }

  /**
   * Clamps the end to the list size, so a window reaching past the items stops at the last one;
   * for example, start 3 and length 10 over 8 items ends at 8.
   */
  public int getEnd() {
    if (start + length > items.size()) {
      return items.size();
    } else {
      return start + length;
    }
  }

  public int getLength() {
    return getSpanLength();
  }

  /**
   * Both sequences must be ListRange instances, and indices are one-based relative to each range's
   * shift: with shift 5, index 1 reads list position 5.
   */
  public boolean matches(DiffSequence this_r, int this_i, DiffSequence other_r, int other_i, EqualityTest test) {
    ListRange self;
    ListRange other;
    
    try {
      self = (ListRange) this_r;
      other = (ListRange) other_r;
    }
    catch (ClassCastException e) { throw new DeltaRuntimeException (encodedStrings [0]); }
          
    int self_index = self.toGlobalIndex(this_i);
    int other_index = other.toGlobalIndex(other_i);
    
    return test.matches(self.getNode(self_index), other.getNode(other_index));
  }

  public int getEffectiveLength() {
    if (explicitLength < 0) {
      return getLength();
    } else {
      return explicitLength;
    } 
  }

  public void setOverrideLength(int length) {
    explicitLength = length;
  }

  public void setIndexShift(int shift) {
    this.shift = shift;
  }

  /**
   * Examples: shift 0 maps index 1 to 0, and shift 4 maps index 3 to 6.
   */
  public int toGlobalIndex(int i) {
    return i + shift - 1;
  }

  /**
   * Scans only up to the clamped end and stops at the first attribute node that has the
   * constant-named attribute set; the cast assumes that any node reporting isAttribute is an
   * ElementNode.
   */
  public boolean isFixed() {
    boolean found = false;
    int end = getEnd();
    for (int index = start; found == false && index < end; ++index) {
      DiffNode node = items.get(index);
      if (node.isAttribute() && ((ElementNode)node).getAttribute(encodedStrings [2]) != null) {
        found = true;
      }
    }

    return found;
  }

  public DiffNode getNode(int i) {
    return items.get(i);
  }
  // Prepares a string constant for decoding; single-character strings get an extra XOR.
  private static char[] scramble(String s) { 
    char[] cs = s.toCharArray();
    if (cs.length == 1) {
        cs[0] = (char) (cs[0]^0x46);
    }
   return cs;
 }
  // Decodes a string constant with a repeating five-character XOR key.
  private static String unscramble(char[] cs) { int lim = cs.length; for(int i=0;i<lim;i++) { char c = cs[i]; 
   switch(i%5) { case 0: c=(char)(c^0x11); break; case 1: c=(char)(c^0x2c); break; case 2: c=(char)(c^0x2c); break; case 3: 
   c=(char)(c^0x1b); break; default: c=(char)(c^0x46); break; } cs[i]=c; } return new String(cs).intern(); }
}
