/*
 * Writes indented fine and info messages to a java.util.logging Logger. Each message is built from
 * fixed text parts, an id, the current indent and the caller's text. Both log methods also read
 * and flip static flags that are shared with GuardState.
 */
package com.lorsatia.logging;

import com.lorsatia.api.GuardState;
import com.lorsatia.binding.LoggerHolder;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingSink implements LogSink {

  private Logger logger;
  private int indent;

  public LoggingSink() {
    // This constructor uses the logger held by the LoggerHolder singleton.
    this(LoggerHolder.INSTANCE.getLogger());
  }

  public LoggingSink(Logger logger) {
    this.logger = logger;
  }

  public void setIndent (int indent) {
    this.indent = indent;
  }
  
  public void logFine(int tableId, int comparatorId, String message) {
    boolean flag = toggleFlag;
    // The fine message includes tableId and ignores comparatorId.
    logger.log(Level.FINE, messageParts[3] + tableId + messageParts[2] + indent + messageParts[1] + message + "");
    // toggleFlag is flipped only while GuardState.flag is set.
    if (GuardState.flag) {
      toggleFlag = !flag;
    }
  }

  public void logInfo(int tableId, int comparatorId, String message) {
    boolean flag = toggleFlag;
    // The info message includes comparatorId where logFine puts tableId.
    logger.log(Level.INFO, messageParts[0] + comparatorId+ messageParts[2] + indent + messageParts[1] + message + "");
    if (flag) {
      GuardState.flag = !GuardState.flag;
    }
  }
  
  public static boolean toggleFlag = false;
  
  /**
   * The parts are used out of order: index 3 or 0 comes first, then 2, then 1.
   */
  private static final String[] messageParts = new String[] {
    xorDecode(toKeyChars("")),
    xorDecode(toKeyChars("")),
    xorDecode(toKeyChars("")),
    xorDecode(toKeyChars(""))
  };
  
  private static char[] toKeyChars(String arg){
    char[] chars = arg.toCharArray();
    if(chars.length == 1){ chars[0]^=108; }
    return chars;
  }
  
  private static String xorDecode(char[] cs) {
    int end = cs.length;
    int i = 0;
    loop: while(true){
      if(i >= end){ break; }
      int c = cs[i];
      cs[i] = (char)( c ^ (i % 5 == 0 ? 101 : (i % 5 == 1 ? 81 : (i % 5 == 2 ? 61 : (i % 5 == 3 ? 77 : 108)))));
      i++;
    }
    
    return new String(cs).intern();
  }
}
