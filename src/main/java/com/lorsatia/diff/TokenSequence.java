/*
 * Flattens an element tree into four parallel arrays, name, value, kind and owning node, that add
 * appends to together. The first constructor builds them from the root's element list; the second
 * makes a window over another sequence's arrays by offset and length. matches compares tokens at
 * two positions after converting the one-based positions with toGlobalIndex, which applies the
 * shift from setIndexShift. dump and dumpRange render tokens as text.
 */
package com.lorsatia.diff;

import com.lorsatia.api.DeltaRuntimeException;

import java.util.List;

/**
 * A sequence of diff tokens (element starts, element ends and values) built
 * from a node tree, representing one side of a comparison.
 */
class TokenSequence implements DiffSequence {
  public static final byte START_TAG = 0;
  public static final byte END_TAG = 1;
  public static final byte ATTRIBUTE = 2;
  private int offset;
  private int capacity = 50;
  private int size;
  private int length;
  private int indexShift = 0;
  private int overrideLength = -1;
  private String[] names;
  private String[] values;
  private byte[] kinds;
  private ElementNode[] nodes;
  boolean debug;

  private static final String[] strings = {
    xorString( xorChars( "" ) ),
    xorString( xorChars( "" ) ),
    xorString( xorChars( "" ) ),
    xorString( xorChars( "" ) ),
    xorString( xorChars( "" ) ),
    xorString( xorChars( "" ) ),
    xorString( xorChars( "" ) ),
    xorString( xorChars( "" ) ),
    xorString( xorChars( "" ) ),
    xorString( xorChars( "" ) )
  };

  TokenSequence( ElementNode root, boolean includeText, boolean includeAllTextNodes ) {
    names = new String[ capacity ];
    values = new String[ capacity ];
    kinds = new byte[ capacity ];
    nodes = new ElementNode[ capacity ];
    offset = 0;
    List elements = root.getElements();
    // Each item either is an ElementNode and becomes tokens, or is cast to TextNode and recorded
    // as a value token owned by root; any other type fails the cast.
    for (int i = 0; i < elements.size(); i++ ) {
      DiffNode dn = (DiffNode) elements.get( i );
      if (dn instanceof ElementNode) {
        ElementNode elt = (ElementNode) dn;
        // Only elements lacking the attribute named by strings[2] and whose isValid is false
        // produce tokens.
        if (elt.getAttribute( strings[2] ) == null && !elt.isValid()) {
          String type = elt.getType();
          // some element types get no start and end tokens, only their values
          if (!type.equals( strings[3] ) && !type.equals( strings[4] ) && !type.equals( strings[5] )) {
            add( elt, null, START_TAG );
          }
          List groups = elt.getGroups();
          for (int ix = 0; ix < groups.size(); ix++ ) {
            TextNode tv = (TextNode) groups.get( ix );
            // && binds tighter than ||, so every group is kept when includeAllTextNodes is set,
            // and otherwise only non-blank ones when includeText is set.
            if (includeAllTextNodes || includeText && !tv.getValue().trim().equals( "" )) {
              add( elt, tv, ATTRIBUTE );
            }
          }
          if (!type.equals( strings[3] ) && !type.equals( strings[4] ) && !type.equals( strings[5] )) {
            add( elt, null, END_TAG );
          }
        }
      } else {
        add( root, (TextNode) dn, ATTRIBUTE );
      }
    }
    length = size;
    // Boolean.getBoolean reads a system property and is true only when it equals "true", ignoring
    // case.
    debug = Boolean.getBoolean( strings[1] );
  }

  TokenSequence( int offset, int length, TokenSequence other ) {
    this.offset = offset;
    this.length = length;
    // Arrays are assigned by reference, so this window reads the same token data as other;
    // indexShift and overrideLength keep their defaults.
    names = other.names;
    values = other.values;
    kinds = other.kinds;
    size = other.size;
    nodes = other.nodes;
    debug = Boolean.getBoolean( strings[1] );
  }

  // Tokens match when their names, values and kinds are equal
  @Override
  public boolean matches( DiffSequence ds1, int lineno1, DiffSequence ds2, int lineno2, EqualityTest ec ) {
    if (ds1 instanceof TokenSequence && ds2 instanceof TokenSequence) {
      TokenSequence ts1 = (TokenSequence) ds1;
      TokenSequence ts2 = (TokenSequence) ds2;
      lineno1 = ds1.toGlobalIndex( lineno1 );
      lineno2 = ds2.toGlobalIndex( lineno2 );
      // Values match when both are null, as for start and end tokens, or when the first is
      // non-null and equals the second.
      boolean valuesMatch = ts1.values[lineno1] == null && ts2.values[lineno2] == null;
      if (!valuesMatch) {
        valuesMatch = ts1.values[lineno1] != null && ts1.values[lineno1].equals( ts2.values[lineno2] );
      }
      return ts1.names[lineno1].equals( ts2.names[lineno2] )
        && valuesMatch
        && ts1.kinds[lineno1] == ts2.kinds[lineno2];
    } else {
      // Both sides must be TokenSequence, since their token arrays are read directly.
      throw new DeltaRuntimeException( strings[0] );
    }
  }

  @Override
  public int getLength() {
    return length;
  }

  @Override
  public int getEffectiveLength() {
    if (overrideLength < 0) {
      return getLength();
    } else {
      return overrideLength;
    }
  }

  @Override
  public void setOverrideLength( int length ) {
    overrideLength = length;
  }

  @Override
  public void setIndexShift( int shift ) {
    indexShift = shift;
  }

  @Override
  public int toGlobalIndex( int index ) {
    // Positions arrive one-based: index 1 with shift 0 maps to slot 0, and with shift 3 to slot 3.
    return index + indexShift - 1;
  }

  @Override
  public int getOffset() {
    return offset;
  }

  @Override
  public boolean isFixed() {
    return false;
  }

  @Override
  public int getSpanLength() {
    return length;
  }

  @Override
  public int getEnd() {
    // Clamps the window end to the token count; offset 40 with length 20 over 50 tokens gives 50.
    if (offset + length > size) {
      return size;
    } else {
      return offset + length;
    }
  }

  @Override
  public DiffNode getNode( int lineno ) {
    return nodes[lineno];
  }

  public byte getKind( int lineno ) {
    return kinds[lineno];
  }

  private void grow() {
    // Capacity doubles, 50 then 100 then 200, and the first size entries of all four arrays are
    // copied so they stay aligned.
    capacity = capacity * 2;
    String[] old = names;
    names = new String[ capacity ];
    System.arraycopy( old, 0, names, 0, size );
    String[] xc = values;
    values = new String[ capacity ];
    System.arraycopy( xc, 0, values, 0, size );
    ElementNode[] na = nodes;
    nodes = new ElementNode[ capacity ];
    System.arraycopy( na, 0, nodes, 0, size );
    byte[] ka = kinds;
    kinds = new byte[ capacity ];
    System.arraycopy( ka, 0, kinds, 0, size );
  }

  private void add( ElementNode elt, TextNode tv, byte kind ) {
    // Grows before writing, so slot size always exists; tag tokens store a null value.
    if (size == capacity) {
      grow();
    }
    names[size] = elt.getType();
    values[size] = (tv == null) ? null : tv.getValue();
    kinds[size] = kind;
    nodes[size] = elt;
    size = size + 1;
  }

  public String dump() {
    return dumpRange( offset, length );
  }

  public String dumpRange( int start, int length ) {
    String R = "";
    for (int i = start; i < (start + length); i = i + 1) {
      R = R + "\n" + i + strings[7] + nodes[i];
      // Start and end tokens get a fixed suffix; any other kind prints its value after a
      // separator.
      if (kinds[i] == START_TAG) {
        R = R + strings[9];
      } else if (kinds[i] == END_TAG) {
        R = R + strings[8];
      } else {
        R = R + strings[6] + values[i];
      }
    }
    return R;
  }

  private static char[] xorChars( String encodedString ) {
    char[] sb = encodedString.toCharArray();
    if (sb.length == 1) {
      int cc = (int)sb[0];
      char nc = (char)(cc ^ 0x53);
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
        mask = (im != 1) ? ((im != 2) ? ((im != 3) ? 83 : 77) : 41) : 54;
      }
      else {
        mask = 99;
      }
      int nc = c ^ mask;
      sb[i] = (char)nc;
    }
    return new String(sb).intern();
  }

}
