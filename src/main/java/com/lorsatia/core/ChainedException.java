package com.lorsatia.core;

/**
 * An exception encapsulating a cause and a message.
 *
 */
public class ChainedException extends XmlBaseException {


    private static final long serialVersionUID = 1L;

    /**
     * Constructor for {@code ChainedException} which takes a message string and a cause exception.
     *
     * @param msg the string message
     * @param cause the cause exception
     */
    public ChainedException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
