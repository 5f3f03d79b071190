package com.lorsatia.transform;

/**
 * Raised when an XML document fails validation.
 * Normally checking the exception's {@link Throwable#getCause() Cause} 
 * will give more information about what to fix.
 */
public class ValidationException extends TransformException {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message, Throwable t) {
		super(message, t);
	}

}
