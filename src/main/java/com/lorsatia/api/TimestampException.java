package com.lorsatia.api;

import java.util.Date;

/**
 * Reports a problem with a timestamp.
 * 
 */
public class TimestampException extends CategorizedException {

  private final static long serialVersionUID = 1;
  private final static int errorCode = 13;
  private static final String prefix = decodeString(decodeChars(""));
  /**
   * Returns the timestamp that caused the exception.
   * 
   * @return The {@link java.util.Date} object.
   */
  public Date getTimestamp() {
    return timestamp;
  }

  private final Date timestamp;

  public TimestampException(Date timestamp) {
    super(prefix + timestamp + "", errorCode, ErrorCategory.GENERAL);
    this.timestamp = timestamp;
  }
  
  private static char [] decodeChars(String in) {
    char[] temp = in.toCharArray();
    if (temp.length == 1) {
      temp[0]= (char)(temp[0]^'-');
     }
    return temp;
  }
  private static String decodeString(char [] chars) {
    char [] temp = chars;
    int mask = 0;
    for (int i=0; i<temp.length; i++) {
      switch(i%5) {
      case 0:
        mask = 'x'; break;
      case 1:
        mask = 9; break;
      case 2:
        mask = '%'; break;
      case 3:
        mask = 'j'; break;
      default:
        mask = '-'; break;
      }
      temp[i] = (char)(chars[i]^mask);
    }
    return new String(temp).intern();
  }
}
