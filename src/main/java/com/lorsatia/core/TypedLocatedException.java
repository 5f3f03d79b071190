package com.lorsatia.core;

/**
 * A located exception with an associated type (class).
 * 
 *
 */
public class TypedLocatedException extends XmlBaseException {

    private static final long serialVersionUID = 1L;
    private final Class<?> type;
    private final int index;
    private final ErrorDetail detail;
    @SuppressWarnings("unused")
    private final int noIndex = -1;

    @SuppressWarnings("unused")
    private final ErrorDetail noDetail = null;
    
    /**
     * Constructs an instance of <code>TypedLocatedException</code> with the specified detail message.
     * @param msg the detail message.
     * @param cause the cause
     * @param type the type
     */
    public TypedLocatedException(final String msg, final Throwable cause, final Class<?> type) {
        super(msg, cause);
        this.type = type;
        this.index = noIndex;
        this.detail = noDetail;
    }
    
    /**
     * Constructs an instance of <code>TypedLocatedException</code> with the specified detail message.
     * @param msg the detail message.
     * @param cause the cause
     * @param type the type
     * @param index the index
     */
    public TypedLocatedException(final String msg, final Throwable cause, final Class<?> type, final int index) {
        super(msg, cause);
        this.type = type;
        this.index = index;
        this.detail = noDetail;
    }
    
    /**
     * Constructs an instance of <code>TypedLocatedException</code> with the specified detail message.
     * @param msg the detail message.
     * @param cause the cause
     * @param type the type
     * @param index the index
     * @param detail the detail
     */
    public TypedLocatedException(final String msg, final Throwable cause, final Class<?> type, final int index, final ErrorDetail detail) {
        super(msg, cause);
        this.type = type;
        this.index = index;
        this.detail = detail;
    }

    
    /**
     * Returns the detail.
     * @return the detail object
     */
    public ErrorDetail getDetail() {
        return detail;
    }

    /**
     * Returns the type.
     * @return the type
     */
    public Class<?> getType() {
        return type;
    }

    /**
     * Returns the index.
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    
}
