package com.lorsatia.api;

/**
 * A licence failure with the licence's own error code. It is reported with error code 10.
 */
public class DetailedCodeException extends CategorizedException {

  private static final long serialVersionUID = 1L;
  private final static int errorCode = 10;

  private final String detailCode;

  public DetailedCodeException(String detailCode, String detail) {
    // The message ends with the licence's code in brackets: detail "expired" with code "E2" gives
    // "expired (E2)".
    super(detail + " (" + detailCode + ")", errorCode, ErrorCategory.GENERAL);
    this.detailCode = detailCode;
  }

  public String getDetailCode() {
    return detailCode;
  }
}
