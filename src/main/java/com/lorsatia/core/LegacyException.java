package com.lorsatia.core;

import com.lorsatia.api.ChainedException;

/**
 * An exception encapsulating a message and/or a cause, based on {@link ChainedException}.
 *
 */
public class LegacyException extends ChainedException {

    private static final long serialVersionUID = 1L;

    public static boolean verbose;

    /**
     * Constructor for {@code LegacyException} which takes a string message.
     * @param msg the string message
     */
    public LegacyException(final String msg) {
        super(msg);
    }

    /**
     * Constructor for {@code LegacyException} which takes a Throwable cause.
     * @param cause the cause of the exception
     */
    public LegacyException(final Throwable cause) {
        super(cause);
    }

    /**
     * Constructor for {@code LegacyException} which takes a string message and a Throwable cause.
     * @param msg the string message
     * @param cause the cause of the exception
     */
    public LegacyException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

}
