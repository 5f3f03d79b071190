package com.lorsatia.transform;

/**
 * Thrown when a pipeline is configured incorrectly.
 * <p>If you construct your own pipelines you may encounter this exception.
 * Diagnostic information may be available through the exception's {@link TransformException#getMessage()} method.
 * The exception's {@link Throwable#getCause() Cause} may
 * give more information about what has gone wrong.
 * </p>
 */
public class ConfigurationException extends TransformException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message, Throwable t) {
		super(message,t);
	}


}
