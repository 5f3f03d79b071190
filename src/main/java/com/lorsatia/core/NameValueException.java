package com.lorsatia.core;

/**
 * This exception has two simple string fields
 */
public class NameValueException extends LegacyException {
	
	private static final long serialVersionUID = 1L;
	private final String name;
	private final String value;
	
	/**
	 * Just a simple to construct constructor for the exception, no cause.
	 * It calls the super-constructor and fills in the fields.
	 * @param complaint	a stated reason for the exception
	 * @param fName		the first problem
	 * @param fValue	the second problem
	 */
	public NameValueException (String complaint, String fName, String fValue) {
		super(complaint);
		this.name = fName;
		this.value = fValue;
	}
	
	public String getName() {return name;}
	public String getValue() {return value;}

}
