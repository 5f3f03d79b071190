package com.lorsatia.diff;

interface DiffAlgorithm {
  /** Return the name of this diffing algorithm. **/
  String getName();
  /** Run the diffing algorithm to generate a range of edits. **/
  EditRange diff( DiffSequence ds1, DiffSequence ds2 );
}
