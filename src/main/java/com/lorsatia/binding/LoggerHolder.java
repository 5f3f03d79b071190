/*
 * An enum singleton that gives every caller one shared java.util.logging logger named
 * com.lorsatia.
 */
package com.lorsatia.binding;

import java.util.logging.Logger;

/**
 * The library's logger.
 */
public enum LoggerHolder {
  INSTANCE;

  private final Logger logger = Logger.getLogger("com.lorsatia");

  public Logger getLogger() {
    return logger;
  }
}
