package com.lorsatia.core;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Error listener that ignores warnings and rethrows errors.
 */
class ThrowingErrorListener implements ErrorListener {

    public ThrowingErrorListener() {
    }

    /**
     * Implementation of {@link ErrorListener#warning(TransformerException)}.
     * @param exception the exception
     * @throws TransformerException
     */
    public void warning(TransformerException exception) throws TransformerException {
        // NO-OP
    }

    /**
     * Implementation of {@link ErrorListener#error(TransformerException)}.
     * @param exception the exception
     * @throws TransformerException
     */
    public void error(TransformerException exception) throws TransformerException {
        throw exception;
    }
    
    /**
     * Implementation of {@link ErrorListener#fatalError(TransformerException)}.
     * @param exception the exception
     * @throws TransformerException
     */
    public void fatalError(TransformerException exception) throws TransformerException {
        throw exception;
    }

}
