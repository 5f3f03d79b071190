/*
 * ProcessingException pairing a name with a value; both are stored as given, may be null, and are
 * read back unchanged through getName and getValue.
 */
package com.lorsatia.support;

/**
 * Exception thrown with a named value.
 */

public class NamedValueException
  extends ProcessingException {

  public NamedValueException(String name, String value) {
    super(defaultMessage);
    this.name = name;
    this.value = value;
  }


  public String getName() {
    return name;
  }


  public String getValue() {
    return value;
  }


  private static final long serialVersionUID = 1L;


  private static final String defaultMessage = "";


  private String name;


  private String value;

}
