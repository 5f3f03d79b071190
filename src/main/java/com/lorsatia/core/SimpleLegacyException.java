package com.lorsatia.core;

/**
 * A {@link LegacyException} constructed from a message only.
 */
public class SimpleLegacyException extends LegacyException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor for {@code SimpleLegacyException} which takes a string message.
     *
     * @param msg the string message
     */
    public SimpleLegacyException(final String msg) {
        super(msg);
    }
}
