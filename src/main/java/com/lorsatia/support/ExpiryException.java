/*
 * ProcessingException carrying a date, kept as the same Date object passed in, not copied, and
 * returned by getExpiry, with a shared default message.
 */
package com.lorsatia.support;

/**
 * Exception thrown with an expiry date.
 */

public class ExpiryException
  extends ProcessingException {

  public ExpiryException(java.util.Date expiry) {
    super(defaultMessage);
    this.expiry = expiry;
  }


  public java.util.Date getExpiry() {
    return expiry;
  }


  private static final long serialVersionUID = 1L;


  private static final String defaultMessage = new StringDecoder(new long[]{}).toString();


  private java.util.Date expiry;

}
