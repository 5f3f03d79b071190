package com.lorsatia.api;

/**
 * The roots of the two documents are of different types. It is reported with error code 50.
 */
public class TreeMismatchException extends CodedException {

  private static final long serialVersionUID = 1L;
  private final static int errorCode = 50;

  public TreeMismatchException(String first, String second, String firstType, String secondType) {
    // Arguments a.xml, b.xml, element and text give "Cannot compare a.xml (element) with b.xml
    // (text)".
    super("Cannot compare " + first + " (" + firstType + ") with " + second + " (" + secondType + ")",
        errorCode, ErrorCategory.GENERAL);
  }
}
