package com.lorsatia.core;

import com.lorsatia.api.DeltaRuntimeException;

/**
 * An exception indicating a configuration error at runtime.
 *
 */
public class ConfigurationException extends DeltaRuntimeException {


    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new <code>ConfigurationException</code> from a message string.
     *
     * @param msg the message string
     */
    public ConfigurationException(final String msg) {
        super(msg);
    }

    /**
     * Constructs a new <code>ConfigurationException</code> from a causal exception.
     *
     * @param cause the causal exception
     */
    public ConfigurationException(final Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new <code>ConfigurationException</code> from a message string and causal exception.
     *
     * @param msg the message string
     * @param cause the causal exception
     */
    public ConfigurationException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

}
