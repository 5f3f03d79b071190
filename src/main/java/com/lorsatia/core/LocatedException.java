package com.lorsatia.core;

/**
 * Exception with an associated system identifier and line number.
 *
 *  Additionally the exception may have a handle on a locator.
 *
 */
public class LocatedException extends XmlBaseException {
    private static final long serialVersionUID = 1L;
    private final String systemId;
    private final int lineNumber;
    private final ErrorDetail locator;

    @SuppressWarnings("unused")
    private final int noLineNumber = -1;

    @SuppressWarnings("unused")
    private final ErrorDetail noLocator = null;

    /**
     * Constructs a new instance of <code>LocatedException</code>.
     * 
     * @param msg the message.
     * @param cause the cause exception.
     * @param systemId the system identifier where the exception occurred
     * @param lineNumber the line number where the exception occurred
     * @param locator the locator where exception occurred
     */
    public LocatedException(final String msg, final Throwable cause, final String systemId,
            final int lineNumber, final ErrorDetail locator) {
        super(msg, cause);
        this.systemId = systemId;
        this.lineNumber = lineNumber;
        this.locator = locator;
    }
    
    /**
     * Constructs a new instance of <code>LocatedException</code>.
     * 
     * @param msg the message.
     * @param cause the cause exception.
     * @param systemId the system identifier where the exception occurred
     * @param lineNumber the line number where the exception occurred
     */
    public LocatedException(final String msg, final Throwable cause, final String systemId,
            final int lineNumber) {
        super(msg, cause);
        this.systemId = systemId;
        this.lineNumber = lineNumber;
        this.locator = noLocator;
    }

    /**
     * Constructs a new instance of <code>LocatedException</code>.
     * 
     * @param msg the message.
     * @param cause the cause exception.
     * @param systemId the system identifier where the exception occurred
     */
    public LocatedException(final String msg, final Throwable cause,
            final String systemId) {
        super(msg, cause);
        this.systemId = systemId;
        this.locator = noLocator;
        this.lineNumber = noLineNumber;
    }   

    /**
     * Returns the system identifier.
     * 
     * @return the system identifier
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * Returns the line number.
     * 
     * @return the line number
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Returns the locator.
     * 
     * @return the locator
     */
    public ErrorDetail getLocator() {
        return locator;
    }

}
