/*
 * Plain holder for a diff result: two start positions, an end and a length, all zero until set;
 * its accessors are package-private, so only this package uses them.
 */
package com.lorsatia.diff;

public class EditRange {
  private int firstStart = 0;
  private int secondStart = 0;
  private int firstEnd = 0;
  private int length = 0;

  void setFirstStart( int n ) {
    firstStart = n;
  }
  void setSecondStart( int n ) {
    secondStart = n;
  }
  void setFirstEnd( int n ) {
    firstEnd = n;
  }
  void setLength( int n ) {
    length = n;
  }
  int getFirstStart(  ) {
    return firstStart;
  }
  int getSecondStart(  ) {
    return secondStart;
  }
  int getFirstEnd(  ) {
    return firstEnd;
  }
  int getLength(  ) {
    return length;
  }
}
