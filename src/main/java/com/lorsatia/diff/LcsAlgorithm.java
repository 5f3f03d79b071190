/*
 * Finds the longest unbroken run of equal items shared by two DiffSequences. diff grows a
 * furthest-row value per diagonal, and each extendDiagonal call walks matches through matchAt,
 * which defers to the sequence's matches with the EqualityTest from setContext, keeping the
 * longest run in the best fields. computeEditScript sets shifts and lengths on both sequences,
 * runs a new instance and copies the run into a ChangeCounts.
 */
package com.lorsatia.diff;

/**
 * Finds the longest run of matching items between two diff sequences,
 * searching the diagonals in the manner of the O(ND) diff algorithm.
 */
public class LcsAlgorithm implements DiffAlgorithm {
  private DiffSequence s1;
  private DiffSequence s2;
  private int seq1Length = 0;
  private int seq2Length = 0;
  private int best1Start = 0;
  private int best2Start = 0;
  private int bestSublen = 0;
  private int comparisons = 0;
  private EqualityTest ec;

  private static final String[] strings = {
    xorString( xorChars( "" ) ),
    xorString( xorChars( "" ) )
  };

  void setContext( EqualityTest ec ) {
    this.ec = ec;
  }

  @Override
  public String getName(  ) {
    return strings[0];
  }

  @Override
  public EditRange diff( DiffSequence ds1, DiffSequence ds2 ) {
    EditRange result = null;
    s1 = ds1;
    s2 = ds2;
    seq1Length = ds1.getEffectiveLength();
    seq2Length = ds2.getEffectiveLength();
    if (seq1Length > seq2Length) {
      // search with the shorter sequence first, then swap the start positions back
      EditRange r2 = diff( ds2, ds1 );
      if (r2 == null) {
        // The inner result is null only when the inner call took its exception path; that case is
        // raised here as a RuntimeException.
        throw new RuntimeException( strings[1] );
      }
      int t = r2.getSecondStart();
      r2.setSecondStart( r2.getFirstStart() );
      r2.setFirstStart( t );
      return r2;
    }
    comparisons = 0;
    // v holds the furthest row reached per diagonal k at index k + seq1Length; k spans -seq1Length
    // to seq2Length, hence the size, and the -1 start makes the first max on diagonal 0 give row
    // 0.
    int n = seq1Length + seq2Length + 1;
    int[] v = new int[ n ];
    for (int i = 0; i < n; i++ ) {
      v[i] = -1;
    }
    int delta = seq2Length - seq1Length;
    try {
      int D;
      for (D = 0; D < seq1Length; D++ ) {
        int k;
        // Diagonals below delta are filled upward and those above downward, so each reads a
        // neighbour already updated for this D; delta itself goes last.
        for (k = -D; k <= delta - 1; k++ ) {
          v[k + seq1Length] = extendDiagonal( k, max( v[k - 1 + seq1Length] + 1, v[k + 1 + seq1Length] ) );
        }
        for (k = delta + D; k >= delta + 1; k-- ) {
          v[k + seq1Length] = extendDiagonal( k, max( v[k - 1 + seq1Length] + 1, v[k + 1 + seq1Length] ) );
        }
        // With two identical sequences of length 4, D = 0 skips both loops and this call follows
        // diagonal 0 to row 4, so the search stops at once with a run of 4 at position 1.
        v[delta + seq1Length] = extendDiagonal( delta, max( v[delta - 1 + seq1Length] + 1, v[delta + 1 + seq1Length] ) );
        // stop once the end of the second sequence is reached on the final diagonal
        if (v[delta + seq1Length] == seq2Length) {
          break;
        }
      }
      // Running out of D without reaching the end discards any run found and reports a zero-length
      // range.
      if (D >= seq1Length) {
        best1Start = 0;
        best2Start = 0;
        bestSublen = 0;
      }
      result = new EditRange(  );
      // toGlobalIndex maps the one-based best start to a global index; with no shift, a start of 3
      // becomes 2.
      result.setFirstStart( s1.toGlobalIndex( best1Start ) );
      result.setSecondStart( s2.toGlobalIndex( best2Start ) );
      result.setLength( bestSublen );
      return result;
    }
    catch (Exception E) {
      E.printStackTrace();
    }
    return result;
  }

  // Follows diagonal k from row y while items match, recording the longest run seen
  private int extendDiagonal( int k, int y ) throws Exception {
    // On diagonal k the first-sequence position is the row minus k; matchAt takes one-based
    // positions, hence the + 1.
    int x = y - k;
    int sx = x;
    int sy = y;
    int sublen = 0;
    for (; x < seq1Length && y < seq2Length; x++, y++, sublen++ ) {
      if (!matchAt( x + 1, y + 1 )) {
        break;
      }
    }
    synchronized (this) {
      if (sublen > bestSublen) {
        best1Start = sx + 1;
        best2Start = sy + 1;
        bestSublen = sublen;
      }
    }
    return y;
  }

  private static int max( int i, int j ) {
    return (j > i) ? ( j ) : ( i );
  }

  private boolean matchAt( int x, int y ) {
    boolean result = s1.matches( s1, x, s2, y, ec );
    comparisons = comparisons + 1;
    return result;
  }

  /** Use LCS/diff algorithm to generate edit script **/
  static ChangeCounts computeEditScript( DiffSequence ds1, int contextLength1, DiffSequence ds2, int contextLength2, EqualityTest ec, ChangeCounts cc ) {
    LcsAlgorithm dc = new LcsAlgorithm();
    dc.setContext( ec );
    // A positive context length sets that shift and pins the effective length to the current full
    // length; otherwise the shift is cleared and the override removed, so getEffectiveLength falls
    // back to getLength.
    if (contextLength1 > 0) {
      ds1.setIndexShift( contextLength1 );
      ds1.setOverrideLength( ds1.getLength() );
    } else {
      ds1.setIndexShift( 0 );
      ds1.setOverrideLength( -1 );
    }
    if (contextLength2 > 0) {
      ds2.setIndexShift( contextLength2 );
      ds2.setOverrideLength( ds2.getLength() );
    } else {
      ds2.setIndexShift( 0 );
      ds2.setOverrideLength( -1 );
    }
    EditRange range = dc.diff( ds1, ds2 );
    int length = range.getLength();
    // A zero-length run leaves cc as passed in; a positive one sets the run length and both global
    // start indices.
    if (length > 0) {
      cc.setChanged( length );
      cc.setLeft( range.getFirstStart() );
      cc.setRight( range.getSecondStart() );
    }
    return cc;
  }

  private static char[] xorChars( String encodedString ) {
    char[] sb = encodedString.toCharArray();
    if (sb.length == 1) {
      int cc = (int)sb[0];
      char nc = (char)(cc ^ 0x68);
      sb[0] = nc;
    }
    return sb;
  }

  private static String xorString( char[] sb ) {
    for (int i=0, l=sb.length; i < l; i++) {
      int c = (int)sb[i];
      int mask = 0;
      int im = i % 5;
      if (im != 0) {
        mask = (im != 1) ? ((im != 2) ? ((im != 3) ? 104 : 112) : 62) : 45;
      }
      else {
        mask = 113;
      }
      int nc = c ^ mask;
      sb[i] = (char)nc;
    }
    return new String(sb).intern();
  }

}
