package com.lorsatia.transform;

/**
 * Raised when an input cannot be parsed.
 * Normally checking the exception's {@link Throwable#getCause() Cause} 
 * will give more information about what to fix.
 */
public class ParseException extends TransformException {

	private static final long serialVersionUID = 1L;

	public ParseException(String message, Throwable t) {
		super(message,t);
	}


}
