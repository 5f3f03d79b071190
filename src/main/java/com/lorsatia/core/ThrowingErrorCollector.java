package com.lorsatia.core;

import com.lorsatia.api.CodedException;
import com.lorsatia.api.DeltaErrorHandler;

/**
 * Error handler that ignores warnings and throws all errors, rather than collecting them, so causing the call to fail.
 */
public class ThrowingErrorCollector implements DeltaErrorHandler {
    private boolean fatal = false;

   
    /**
     * Implementation of {@link DeltaErrorHandler#onWarning(CodedException)}.
     * @param warning the exception
     */
   
    public void onWarning(CodedException warning) {
        // ignore warnings
    }
    
    /**
     * Implementation of {@link DeltaErrorHandler#onError(CodedException)}.
     * @throws CodedException 
     */
    public void onError(CodedException error) throws CodedException {
        throw error;
    }
    
    /**
     * Implementation of {@link DeltaErrorHandler#onFatalError(CodedException)}.
     * 
     * @throws CodedException
     */
    public void onFatalError(CodedException fatalError) throws CodedException {
        fatal = true;
        throw fatalError;
    }
    
    public boolean hasFatal () {
        return fatal;
    }
}
