package com.lorsatia.api;

import com.lorsatia.diff.DiffNode;

/**
 * Reports a problem with the order of two nodes.
 * 
 */
public class OrderException extends CodedException {

  private static final long serialVersionUID = 1L;
  
  private final static int errorCode = 116;

  private final DiffNode left;

  private final DiffNode right;

  /**
   * Returns the left node that caused the problem.
   * 
   * @return The left DiffNode.
   */
  public DiffNode getLeft() {
    return left;
  }

  /**
   * Returns the right node that caused the problem.
   * 
   * @return The right DiffNode.
   */
  public DiffNode getRight() {
    return right;
  }

  public OrderException(DiffNode left, DiffNode right) {
    super( messages[2]+right.getPath()+messages[0]+left.getPath()+messages[1], errorCode, ErrorCategory.GENERAL);
    this.left = left;
    this.right = right;
  }
  
  private static final String[] messages={
    decodeString(decodeChars("")), // 0
    decodeString(decodeChars("")), // 1
    decodeString(decodeChars("")), // 2
  };
  private static char [] decodeChars(String in) {
    char[] temp = in.toCharArray();
    if (temp.length == 1) {
      temp[0]= (char)(temp[0]^')');
     }
    return temp;
  }
  private static String decodeString(char [] chars) {
    char [] temp = chars;
    int mask = 0;
    for (int i=0; i<temp.length; i++) {
      switch(i%5) {
      case 0:
        mask = '>'; break;
      case 1:
        mask = '}'; break;
      case 2:
        mask = '\n'; break;
      case 3:
        mask = '&'; break;
      default:
        mask = ')'; break;
      }
      temp[i] = (char)(chars[i]^mask);
    }
    return new String(temp).intern();
  }
  
}
