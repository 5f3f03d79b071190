package com.lorsatia.diff;

/**
 * A sequence of diffable items.
 */
public interface DiffSequence {
  /** Perform a matches-ness test on two locations. **/
  boolean matches( DiffSequence ds1, int lineno1, DiffSequence ds2, int lineno2, EqualityTest ec );
  /** The length of this sequence. **/
  int getLength();
  /** The length to use, honouring any override. **/
  int getEffectiveLength();
  /** Override the return value of getEffectiveLength. **/
  void setOverrideLength( int n );
  /** Set the contextual index shift. **/
  void setIndexShift( int n );
  /** Translate an offset index to a global index. **/
  int toGlobalIndex( int index );
  /** The offset of this sequence. **/
  int getOffset();
  /** Is the length of this sequence fixed? **/
  boolean isFixed();
  /** The span length of this sequence. **/
  int getSpanLength();
  /** Where does this sequence end? **/
  int getEnd();
  /** Return the DiffNode at this index. **/
  DiffNode getNode( int n );
}
