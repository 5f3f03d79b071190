/*
 * Pairs two ElementNodes with an integer rank so that pairs can be sorted and kept in hash-based
 * collections. When the two pairs' first nodes differ in schema, equality compares them crosswise,
 * so a pair matches its swapped form. hashCode is symmetric to match that rule. compareTo puts
 * higher ranks first and breaks ties on the first node, then the second.
 */
package com.lorsatia.diff;

class NodePair implements Comparable<NodePair> {
  private ElementNode first;
  private ElementNode second;
  /**
   * Sort key used only by compareTo; it starts at 0 and changes through setRank.
   */
  private int rank;
  
  private static final String[] encodedStrings = {
    /*   0 */ unscramble (scramble ("")),
    /*   1 */ unscramble (scramble ("")),
  };

  NodePair(ElementNode first, ElementNode second) {
    this.first = first;
    this.second = second;
    this.rank = 0;
  }
  
  public ElementNode getFirst() {
    return first;
  }
  
  public ElementNode getSecond() {
    return second;
  }
  
  public void setRank (int i) {
    rank = i;
  }

  @Override
  public boolean equals (Object object) {
    if (object instanceof NodePair) {
      NodePair np = (NodePair)object;

      // When the first nodes share a schema, the pairs are compared position by position;
      // otherwise first is checked against the other pair's second, so (a, b) equals (b, a).
      if (first.getSchema() == np.first.getSchema()) {
        return (first.equals(np.first) && second.equals(np.second));
      }
      else {
        return (first.equals(np.second) && second.equals(np.first));
      }      

    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // The product of the two hashes is the same in either order, so a pair and its swapped form
    // hash alike, as equals requires.
    return first.hashCode() * second.hashCode();
  }
  
  @Override
  public String toString() {
    return first + "" + second + "" + rank;
  }
  
  /**
   * Higher rank sorts first, so rank 3 against rank 1 returns -1. Equal ranks fall back to the
   * first nodes, then the second nodes. Rank plays no part in equals or hashCode.
   */
  public int compareTo(NodePair other) {
    if (other instanceof NodePair) {
      NodePair that = (NodePair)other;
      if (this.rank < that.rank) {
        return  1; 
      }
      else if (this.rank != that.rank) {    
        return -1;
      } else {
        return this.first.compareTo(that.first) != 0 
          ? this.first.compareTo(that.first)
          : this.second.compareTo(that.second);
      }
    } else { 
      throw new ClassCastException (encodedStrings [1] + other.getClass().getName() + encodedStrings [0]);
    }
  }
  // Prepares a string constant for decoding; single-character strings get an extra XOR.
  private static char[] scramble(String s) { 
    char[] cs = s.toCharArray();
    if (cs.length == 1) {
        cs[0] = (char) (cs[0]^0x38);
    }
   return cs;
 }
  // Decodes a string constant with a repeating five-character XOR key.
  private static String unscramble(char[] cs) { int lim = cs.length; for(int i=0;i<lim;i++) { char c = cs[i]; 
   switch(i%5) { case 0: c=(char)(c^0x27); break; case 1: c=(char)(c^0x40); break; case 2: c=(char)(c^0x4C); break; case 3: 
   c=(char)(c^0x43); break; default: c=(char)(c^0x38); break; } cs[i]=c; } return new String(cs).intern(); }
}
