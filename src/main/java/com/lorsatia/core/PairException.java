package com.lorsatia.core;

/**
 * This class is used for exception in which two String objects 
 * are involved.
 */
public class PairException extends SimpleLegacyException {

	private static final long serialVersionUID = 1L;
	private final String first;
	private final String second;
	
	/**
	 * Just a simple to construct constructor for the exception, no cause.
	 * It calls the super-constructor and fills in the fields.
	 * @param message	a stated reason for the exception
	 * @param first		the first problem
	 * @param second	the second problem
	 */
	public PairException (String message, String first, String second) {
		super(message);
		this.first = first;
		this.second = second;
	}
	
	public String getFirst() {return first;}
	public String getSecond() {return second;}
}
