package com.lorsatia.api;

import com.lorsatia.diff.DiffNode;

/**
 * Reports a problem with a unit node.
 *  
 */
public class UnitException extends CodedException {

  private static final long serialVersionUID = 1L;
  
  private final static int errorCode = 340;
  

  private final DiffNode unit;

  /**
   * Returns the name of the unit causing the problem.
   * 
   * @return The name of the unit.
   */
  public String getUnitName() {
    return unit.getPath();
  }

  public UnitException(DiffNode unit) {
    super(messages[1] + unit.getPath() + messages[0], errorCode, ErrorCategory.GENERAL);
    this.unit = unit;
  }
  
  private static final String[] messages={
    decodeString(decodeChars("")), // 0
    decodeString(decodeChars("")), // 1
  };
  private static char [] decodeChars(String in) {
    char[] temp = in.toCharArray();
    if (temp.length == 1) {
      temp[0]= (char)(temp[0]^'e');
     }
    return temp;
  }
  private static String decodeString(char [] chars) {
    char [] temp = chars;
    int mask = 0;
    for (int i=0; i<temp.length; i++) {
      switch(i%5) {
      case 0:
        mask = 'v'; break;
      case 1:
        mask = 'E'; break;
      case 2:
        mask = ']'; break;
      case 3:
        mask = 'x'; break;
      default:
        mask = 'e'; break;
      }
      temp[i] = (char)(chars[i]^mask);
    }
    return new String(temp).intern();
  }
}
