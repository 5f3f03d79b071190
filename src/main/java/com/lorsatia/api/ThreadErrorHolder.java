/*
 * Carries one Throwable from a comparison thread back to the thread that joined it. record keeps
 * only the last value, and each getter returns it cast to its kind, or null when it is absent or
 * of the other kind.
 */
package com.lorsatia.api;

class ThreadErrorHolder {
    private Throwable thrown;
    final XmlComparator owner;

    ThreadErrorHolder(XmlComparator xmlComparator) {
        owner = xmlComparator;
        thrown = null;
    }

    boolean hasComparisonError() {
        return (thrown instanceof CodedException);
    }

    boolean hasFatalError() {
        return (thrown instanceof Error);
    }

    CodedException getComparisonError() {
        if (thrown instanceof CodedException) {
            return (CodedException) thrown;
        } 
        return null;
    }

    Error getFatalError() {
        if (thrown instanceof Error) {
            return (Error) thrown;
        } 
       return null;
    }

    void record(Throwable t) {
        thrown = t;
    }
}
