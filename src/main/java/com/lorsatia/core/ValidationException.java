/*
 * Legacy exception for validation failures, built from a message only.
 */
package com.lorsatia.core;

public class ValidationException extends LegacyException {
	
	private static final long serialVersionUID = 1L;

	public ValidationException(String msg )
	  {super( msg );}
	
}
