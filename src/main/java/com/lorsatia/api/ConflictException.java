package com.lorsatia.api;

import com.lorsatia.diff.DiffNode;

/**
 * A conflict exception is thrown when a conflict is found between two nodes.
 * 
 */
public class ConflictException extends CodedException {

  private static final long serialVersionUID = 1L;
  
  private final static int errorCode = 401;
  
  private final DiffNode first;
  private final DiffNode second;

  /**
   * Creates a ConflictException for a detected conflict.
   */
  public ConflictException(DiffNode first, DiffNode second) {
    super(messages[2]+first.getPath()+messages[1]+second.getPath()+messages[0], errorCode, ErrorCategory.CONFLICT);
    this.first = first;
    this.second = second;
  }

  /**
   * Returns the path of the first node involved in the conflict.
   */
  public String getFirstName() {
    return first.getPath();
  }

  /**
   * Returns the path of the second node involved in the conflict.
   */
  public String getSecondName() {
    return second.getPath();
  }
  
  private static final String[] messages={
    decodeString(decodeChars("")), // 0
    decodeString(decodeChars("")), // 1
    decodeString(decodeChars("")), // 2
  };
  private static char [] decodeChars(String in) {
    char[] temp = in.toCharArray();
    if (temp.length == 1) {
      temp[0]= (char)(temp[0]^'X');
     }
    return temp;
  }
  private static String decodeString(char [] chars) {
    char [] temp = chars;
    int mask = 0;
    for (int i=0; i<temp.length; i++) {
      switch(i%5) {
      case 0:
        mask = 'O'; break;
      case 1:
        mask = '\004'; break;
      case 2:
        mask = 28; break;
      case 3:
        mask = 54; break;
      default:
        mask = 'X'; break;
      }
      temp[i] = (char)(chars[i]^mask);
    }
    return new String(temp).intern();
  }
}
