package com.lorsatia.core;

/**
 * Exception which has an associated name perhaps used to refer to some resource.
 * 
 *
 */
public class NamedException extends XmlBaseException {

    private static final long serialVersionUID = 1L;
    
    /**
     * The name.
     * @deprecated use getter
     */
    @Deprecated 
    public String name;

    /**
     * Constructs a new exception wrapping a cause and a string message with an associated name. The name is retrieved via
     * {@link #getName()}.
     * 
     * @param msg the message
     * @param cause the cause
     * @param name the name
     */
    public NamedException(final String msg, final Throwable cause, final String name) {
        super(msg, cause);
        this.name = name;
    }

    /**
     * Constructs a new exception with a string message and associated name. The name is retrieved via
     * {@link #getName()}.
     * 
     * @param msg the message
     * @param name the name 
     */
    public NamedException(final String msg, final String name) {
        super(msg);
        this.name = name;
    }

    /**
     * Constructs a new exception wrapping a cause, with an associated name.
     * 
     * @param cause the cause
     * @param name the name
     */
    public NamedException(final Throwable cause, final String name) {
        super(cause);
        this.name = name;
    }

    /**
     * Returns the name.
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

}
