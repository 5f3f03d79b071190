package com.lorsatia.diff.process;

import com.lorsatia.api.DeltaRuntimeException;
import com.lorsatia.diff.DiffNode;

/**
 * A position in one symbol table, held as a token index. The label and the path are read from that
 * table.
 */
public abstract class SymbolLocator {
  SymbolTable source;
  int index;
  
  public static int flags;
  
  private static final String[] strings =
    new String[] {
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
    }
  ;    
  
  public String getLabel() {
    return source.getLabel();
  }
  
  /**
   * Returns the path of the underlying file source.
   * 
   * @throws UnsupportedOperationException if this operation is performed on a non-fileSource.
   */
  public String getPath() {
    // Only a file source has a path. For any other source this throws rather than returning null.
    if (source instanceof FileSource) {
      FileSource fStore = (FileSource) source;
      return fStore.getPath();
    } 
    throw new UnsupportedOperationException(strings[1]);
  }
  
  /**
   * Resolves the index of the given locator against the underlying file source.
   *
   * @param file the locator whose index is resolved
   * @return the resolved value.
   * 
   * @throws DeltaRuntimeException if the given node is not a SymbolLocator.
   * @throws UnsupportedOperationException if this operation is performed on a non-fileSource.
   */
  public String resolveAgainst(DiffNode file) {
    // The source is checked before the argument, so a non-file source throws
    // UnsupportedOperationException even when the argument is not a SymbolLocator.
    if (source instanceof FileSource) {
      FileSource fStore = (FileSource) source;
      
      if (file instanceof SymbolLocator) {
        // The argument's index is resolved against this locator's file source, not against the
        // table the argument came from.
        int otherIndex = ((SymbolLocator)file).getIndex();
        
        return fStore.resolve(otherIndex);
      }
      throw new DeltaRuntimeException(strings[0]);
    } 
    throw new UnsupportedOperationException(strings[1]);
  }
  
  public int getIndex() {
    return index;
  }

  private static char[] toXorChars(String str) {
    char [] chars = str.toCharArray();
    if (chars.length == 1) chars[0] ^= 59;
    return chars;
  }
  
  private static String xorDecode(char [] chars) {
    int len = chars.length;
    int i = 0;
    while (i < len) {
      int key;
      switch (i % 5) {
        case 0 : {
          key = 49;
          break;
        }
        case 1 : {
          key = 41;
          break;
        }
        case 2 : {
          key = 34;
          break;
        }
        case 3 : {
          key = 57;
          break;
        }
        default : {
          key = 59;
          break;
        }
      }
      chars[i] ^= key;
      i = i + 1;
    }
    return new String(chars).intern();
  }
  
}
