package com.lorsatia.api;

/**
 * No licence was found for the product. It is reported with error code 8.
 */
public class NoResultException extends CategorizedException {

  private static final long serialVersionUID = 1L;
  private final static int errorCode = 8;

  public NoResultException(String product) {
    // A null product gives "No licence found for null".
    super("No licence found for " + product, errorCode, ErrorCategory.GENERAL);
  }
}
