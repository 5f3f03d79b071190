/*
 * Extends DocumentHandle with compare, which takes a Source, a DeltaErrorHandler and an options
 * map and can throw CodedException, plus state and status queries.
 */
package com.lorsatia.diff;

import com.lorsatia.api.CodedException;
import com.lorsatia.api.DeltaErrorHandler;

import java.util.Map;

import javax.xml.transform.Source;

/**
 * Compares documents supplied as javax.xml.transform.Source instances.
 */
public interface DeltaComparator extends DocumentHandle {
  boolean isRunning();
  boolean isComplete();
  void compare( Source newSource, DeltaErrorHandler errorHandler, Map<String, Object> options ) throws CodedException;
  void setEnabled( boolean on );
  int getStatus();
}
