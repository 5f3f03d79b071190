package com.lorsatia.api;

import java.util.Date;

/**
 * The licence's timestamp could not be accepted. It is reported with error code 14.
 */
public class TimestampFailureException extends CategorizedException {

  private static final long serialVersionUID = 1L;
  private final static int errorCode = 14;

  public TimestampFailureException(Date timestamp) {
    // Date.toString formats in the default time zone, so the text varies by machine.
    super("Licence timestamp not accepted: " + timestamp, errorCode, ErrorCategory.GENERAL);
  }
}
