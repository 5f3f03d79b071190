package com.lorsatia.api;

/**
 * <p>A mode whose code is used as the error code of a RangeSpec.</p>
 */
public final class Mode {public static final Mode PRIMARY = new Mode(100);
  
  public static final Mode SECONDARY = new Mode(101);
  
  public static final Mode TERTIARY = new Mode(102);

  private int code;
  
  private Mode (int code) {
    this.code = code;
  }

  
  public int getCode() {
    return code;
  }

  
  
}
