package com.lorsatia.core;

/**
 * Exception that wraps errors and exceptions which represent an unusual condition that has arisen.
 * The cause of this exception may be of any type and represents the original exception if it is available.
 */
public class WrapperException extends XmlBaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new exception wrapping the cause and the original message.
     *
     * @param msg the message
     * @param cause the cause exception
     */
    public WrapperException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructs a new exception wrapping the original message.
     *
     * @param msg the message
     */
    public WrapperException(final String msg) {
        super(msg);
    }
}
