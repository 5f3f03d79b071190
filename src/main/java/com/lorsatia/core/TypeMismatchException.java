package com.lorsatia.core;

/**
 * Exception indicating an incorrect type of data was encountered during processing for the given index.
 *
 *  A detail can be associated with the exception.
 *
 *
 */
public class TypeMismatchException extends XmlBaseException {

    private static final long serialVersionUID = 1L;
    private final Class<?> expectedType;
    private final int index;
    private final ErrorDetail detail;

    @SuppressWarnings("unused")
    private final int noIndex = -1;

    @SuppressWarnings("unused")
    private final ErrorDetail noDetail = null;

    /**
     * Constructs a new instance of <code>TypeMismatchException</code> with a given message where the index is not relevant.
     * @param msg the message
     * @param expectedType the expected type of the data
     */
    public TypeMismatchException(final String msg, final Class<?> expectedType) {
        super(msg);
        this.expectedType = expectedType;
        this.index = noIndex;
        this.detail = noDetail;
    }

    /**
     * Constructs a new instance of <code>TypeMismatchException</code> with a given message and index where a detail is not available.
     * @param msg the message
     * @param expectedType the expected type of the data
     * @param index the index of the data element encountered.
     */
    public TypeMismatchException(final String msg, final Class<?> expectedType, final int index) {
        super(msg);
        this.expectedType = expectedType;
        this.index = index;
        this.detail = noDetail;
    }
    /**
     * Constructs a new instance of <code>TypeMismatchException</code> with a given message, index and associated detail.
     * @param msg the message
     * @param expectedType the expected type of the data
     * @param index the index of the data element encountered.
     * @param detail the detail associated with the exception
     */
    public TypeMismatchException(final String msg, final Class<?> expectedType, final int index, final ErrorDetail detail) {
        super(msg);
        this.expectedType = expectedType;
        this.index = index;
        this.detail = detail;
    }

    /**
     * Returns the detail associated with the exception, if available.
     * @return the detail or null
     */
    public ErrorDetail getDetail() {
        return detail;
    }

    /**
     * Returns the expected type of the data element.
     * @return the expected type
     */
    public Class<?> getExpectedType() {
        return expectedType;
    }

    /**
     * Returns the index of the data element, if applicable, or else -1.
     * @return the index or -1
     */
    public int getIndex() {
        return index;
    }
}
