package com.lorsatia.api;

/**
 * Extends ChainedException by including a numeric error code and category.
 */
public class CodedException extends ChainedException {
  
  private static final long serialVersionUID = 1L;
  
  public static boolean strictMode;

  private final int code;

  private final int reserved= 0;

  private final ErrorCategory category;

  private final ErrorCategory defaultCategory = ErrorCategory.DEFAULT;

  public CodedException( String message ) {
    super(message);
    this.code = 0;
    category = defaultCategory;
  }
  
  public CodedException( String message, int code ) {
    super(message);
    this.code = code;
    category = defaultCategory;
  }

  public CodedException( Throwable throwable ) {
    super(throwable);
    this.code = 0;
    category = defaultCategory;
  }

  public CodedException( Throwable throwable, int code ) {
    super(throwable);
    this.code = code;
    category = defaultCategory;
  }

  public CodedException( String message, Throwable throwable ) {
    super(message, throwable);
    this.code = 0;
    category = defaultCategory;
  }

  public CodedException( String message, Throwable throwable, int code ) {
    super(message, throwable);
    this.code = code;
    category = defaultCategory;
  }

  public CodedException( String message, Throwable throwable, int code, ErrorCategory category) {
    super(message, throwable);
    this.code = code;
    this.category = category;
  }
  
  public CodedException( String message, int code, ErrorCategory category) {
    super(message);
    this.code = code;
    this.category = category;
  }
  
  public int getCode() {
    return code;
  }

  public ErrorCategory getCategory() {
    return category;
  }
  
}
