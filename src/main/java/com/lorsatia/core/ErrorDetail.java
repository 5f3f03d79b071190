package com.lorsatia.core;

/**
 * Where in a document an error arose.
 */
public interface ErrorDetail {
}
