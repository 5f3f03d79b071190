package com.lorsatia.binding;

import com.lorsatia.binding.error.ComparisonException;
import com.lorsatia.core.TransformSource;
import com.lorsatia.logging.LogSink;
import com.lorsatia.transform.StylesheetSource;

import java.util.Map;

import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

/**
 * One comparison to run with a pipeline and the user's settings.
 */
public interface PipelineJob {

  /**
   * Failures are checked and come only as ComparisonException or a subclass such as
   * ComparisonConfigException.
   */
  void compare(InputSource inputSrcA, InputSource inputSrcB, StreamResult resultDestination) throws ComparisonException;

  boolean supportsStreamResult();

  boolean supportsInputSource();

  /** The sink is told how the comparison progresses. */
  void addLogSink(LogSink sink);

  /** An extra stage run on each input after the pipeline's own input stages. */
  void setInputFilter(StylesheetSource filter, Map<String, String> parameters);

  /** An extra stage run on the result before the pipeline's own output stages. */
  void setOutputFilter(TransformSource filter, Map<String, String> parameters);
}
