package com.lorsatia.transform;

/**
 * TransformException, the base Exception of the transform exceptions,
 * carrying an optional cause available from the method
 * {@link java.lang.Throwable#getCause()}.
 */
public abstract class TransformException extends com.lorsatia.core.XmlBaseException {

	private static final long serialVersionUID = 1L;

	public static int debugLevel;

    public TransformException(String message, Throwable cause) {
        super(message,cause);
    }

}
