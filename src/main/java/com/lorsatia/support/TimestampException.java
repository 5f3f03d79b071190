/*
 * ProcessingException carrying a date, kept as the same Date object passed in and returned by
 * getTimestamp, with a message shared by all instances.
 */
package com.lorsatia.support;

/**
 * Exception thrown with a time stamp.
 */

public class TimestampException
  extends ProcessingException {

  public TimestampException(java.util.Date timestamp) {
    super(defaultMessage);
    this.timestamp = timestamp;
  }


  public java.util.Date getTimestamp() {
    return timestamp;
  }


  private static final long serialVersionUID = 1L;


  private static final String defaultMessage = new StringDecoder(new long[]{}).toString();


  private java.util.Date timestamp;

}
