package com.lorsatia.api;

import com.lorsatia.core.ThrowingErrorCollector;

/**
 * The error handler a comparator uses when none is set: warnings are ignored, errors thrown.
 */
public class DefaultErrorHandler extends ThrowingErrorCollector {
}
