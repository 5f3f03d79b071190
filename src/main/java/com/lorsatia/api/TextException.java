package com.lorsatia.api;

/**
 * Reports a problem with a piece of text. 
 * 
 */
public class TextException extends CodedException {

  private static final long serialVersionUID = 1L;
  
  private final static int errorCode = 66;
  

  private final String text;

  public TextException(String text) {
    super(messages[1] + text + messages[0], errorCode, ErrorCategory.GENERAL);
    this.text = text;
  }

  /**
   * Returns the text causing the problem.
   * 
   * @return The text. 
   */
  public String getText() {
    return text;
  }
  
  private static final String[] messages={
    decodeString(decodeChars("")), // 0
    decodeString(decodeChars("")), // 1
  };
  private static char [] decodeChars(String in) {
    char[] temp = in.toCharArray();
    if (temp.length == 1) {
      temp[0]= (char)(temp[0]^'W');
     }
    return temp;
  }
  private static String decodeString(char [] chars) {
    char [] temp = chars;
    int mask = 0;
    for (int i=0; i<temp.length; i++) {
      switch(i%5) {
      case 0:
        mask = '3'; break;
      case 1:
        mask = '\f'; break;
      case 2:
        mask = '@'; break;
      case 3:
        mask = '0'; break;
      default:
        mask = 'W'; break;
      }
      temp[i] = (char)(chars[i]^mask);
    }
    return new String(temp).intern();
  }
}
