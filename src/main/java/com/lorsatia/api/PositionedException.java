package com.lorsatia.api;

/**
 * An error detected at a given line and column.
 */
public class PositionedException extends CategorizedException {
  
  private static final long serialVersionUID = 1L;
  private final static int errorCode = 7;

  private final int line;

  private final int column;

  private final String detail;

  public PositionedException(int line, int column, String detail) {
    super(messages[3] + detail + messages[0]+column+messages[1]+line+messages[2], errorCode, ErrorCategory.GENERAL);
    this.line = line;
    this.column = column;
    this.detail=detail;
  }

  /**
   * Returns the line number where the error was detected.
   * @return The line number.
   */
  public int getLine() {
    return line;
  }

  /**
   * Returns the column number where the error was detected.
   * @return The column number.
   */
  public int getColumn() {
    return column;
  }

  /**
   * A detailed description of the error.
   * @return A description of the error.
   */
  public String getDetail() {
    return detail;
  }

  private static final String[] messages={
    decodeString(decodeChars("")), // 0
    decodeString(decodeChars("")), // 1
    decodeString(decodeChars("")), // 2
    decodeString(decodeChars("")), // 3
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
        mask = 'E'; break;
      case 1:
        mask = '{'; break;
      case 2:
        mask = 'O'; break;
      case 3:
        mask = 'c'; break;
      default:
        mask = 'X'; break;
      }
      temp[i] = (char)(chars[i]^mask);
    }
    return new String(temp).intern();
  }
}
