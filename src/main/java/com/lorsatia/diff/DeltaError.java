package com.lorsatia.diff;

/**
 * Subclass of {@link Error} for errors thrown by this library.
 */
public class DeltaError extends Error {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance with no message.
	 */
	public DeltaError() {}

	/**
	 * Create an instance with the supplied message.
	 */
	public DeltaError(String msg) { super(msg); }
  
}
