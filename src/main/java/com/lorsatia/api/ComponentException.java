package com.lorsatia.api;

import com.lorsatia.diff.DiffNode;

/**
 * Reports a problem with a node and a named component.
 *
 */
public class ComponentException extends CodedException {

  private final static long serialVersionUID = 1;
  private final static int errorCode = 122;
  
  private final DiffNode source;

  private final String name;

  /**
   * Returns the source node that caused the problem.
   * 
   * @return The {@link com.lorsatia.diff.DiffNode}.
   */
  public DiffNode getSource() {
    return source;
  }

  /**
   * Returns the name given to this exception.
   * 
   * @return The name.
   */
  public String getName() {
    return name;
  }

  public ComponentException(DiffNode source, String name) {
    super(messages[0]+name+messages[1]+source.getPath()+messages[2], errorCode, ErrorCategory.GENERAL);
    this.source = source;
    this.name = name;
  }
  
  private static final String[] messages={
    decodeString(decodeChars("")), // 0
    decodeString(decodeChars("")), // 1
    decodeString(decodeChars("")), // 2
  };
  private static char [] decodeChars(String in) {
    char[] temp = in.toCharArray();
    if (temp.length == 1) {
      temp[0]= (char)(temp[0]^'s');
     }
    return temp;
  }
  private static String decodeString(char [] chars) {
    char [] temp = chars;
    int mask = 0;
    for (int i=0; i<temp.length; i++) {
      switch(i%5) {
      case 0:
        mask = 14; break;
      case 1:
        mask = 9; break;
      case 2:
        mask = 'K'; break;
      case 3:
        mask = '7'; break;
      default:
        mask = 's'; break;
      }
      temp[i] = (char)(chars[i]^mask);
    }
    return new String(temp).intern();
  }
}
