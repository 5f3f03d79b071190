/*
 * Exception for a failure tied to one entry of a class array, recording the target class, the
 * parameter types and, when known, the failing position and an ErrorDetail. The shorter
 * constructors fill a missing position with -1 and a missing detail with null, both taken from the
 * two sentinel fields.
 */
package com.lorsatia.core;

/**
 * Wrapper for exceptions relating to a class array (e.g constructor parameters).
 * contains the failing class and the index position, or -1 if indeterminable.
 */
public class ClassArrayException extends XmlBaseException {
   
    private static final long serialVersionUID = 1L;
    private final Class<?> targetType;
    private final Class<?>[] paramTypes;
    private final int index;
    private final ErrorDetail detail;
    
    /**
     * Instance initializers run before each constructor body, so this -1 is already set when a
     * constructor copies it into index.
     */
    @SuppressWarnings("unused")
    private final int noIndex = -1;

    @SuppressWarnings("unused")
    private final ErrorDetail noDetail = null;

    public ClassArrayException(final String msg,
            final Class<?> targetType, final Class<?>[] paramTypes) {
        super(msg);
        this.targetType = targetType;
        this.paramTypes = paramTypes;
        detail = noDetail;
        index = noIndex;
    }

    public ClassArrayException(final String msg,
            final Class<?> targetType, final Class<?>[] paramTypes, final int index) {
        super(msg);
        this.targetType = targetType;
        this.paramTypes = paramTypes;
        this.index = index;
        detail = noDetail;
    }
    public ClassArrayException(final String msg,
            final Class<?> targetType, final Class<?>[] paramTypes, final int index, final ErrorDetail detail) {
        super(msg);
        this.targetType = targetType;
        this.paramTypes = paramTypes;
        this.index = index;
        this.detail = detail;
    }

    public Class<?> getTargetType() {
        return targetType;
    }

    /**
     * Returns the same array reference the constructor stored, so changes made through it are
     * visible to every holder of the exception.
     */
    public Class<?>[] getParamTypes() {
        return paramTypes;
    }

    public int getIndex() {
        return index;
    }

    public ErrorDetail getDetail() {
        return detail;
    }

    
}
