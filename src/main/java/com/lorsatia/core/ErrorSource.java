package com.lorsatia.core;

/**
 * The part of a processing run in which an error arose.
 */
public interface ErrorSource {
}
