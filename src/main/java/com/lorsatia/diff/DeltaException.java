package com.lorsatia.diff;

/**
 * Subclass of {@link Exception} for exceptions thrown by this library.
 */
public class DeltaException extends java.lang.Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance with no message.
	 */
	public DeltaException() { }

	/**
	 * Create an instance with the supplied message.
	 */
	public DeltaException(String msg) { super(msg); }

}
