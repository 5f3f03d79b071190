/*
 * Declares a log target with an indent and two message levels.
 */
package com.lorsatia.logging;

public interface LogSink {

  public void setIndent(int indent);

  public void logFine(int tableId, int size, String message);

  public void logInfo(int tableId, int size, String message);
}
