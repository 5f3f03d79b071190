package com.lorsatia.core;

/**
 * Exception indicating that processing cannot be completed.
 * The cause may also be available.
 */
public class ProcessingException extends XmlBaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new instance of <code>ProcessingException</code>.
     *
     * @param msg the message.
     * @param cause the cause exception.
     */
    public ProcessingException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructs a new instance of <code>ProcessingException</code>.
     *
     * @param msg the message.
     */
    public ProcessingException(final String msg) {
        super(msg);
    }

    /**
     * Constructs a new instance of <code>ProcessingException</code>.
     *
     * @param cause the cause exception.
     */
    public ProcessingException(final Throwable cause) {
        super(cause);
    }
}
