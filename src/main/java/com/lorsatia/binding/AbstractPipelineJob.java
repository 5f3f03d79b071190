/*
 * Holds the settings that a concrete job reads while it runs: property values looked up against
 * the user's preferences, the log sinks in the order they were added, and at most one extra input
 * filter and one extra output filter with their parameters. The comparison itself is left to
 * subclasses, which reach the pipeline through the protected field.
 */
package com.lorsatia.binding;

import com.lorsatia.binding.property.PropertyBinding;
import com.lorsatia.core.TransformSource;
import com.lorsatia.logging.LogSink;
import com.lorsatia.transform.StylesheetSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps what a job is given: the user's property values, the log sinks and the extra filters.
 */
public abstract class AbstractPipelineJob implements PipelineJob {

  protected final Pipeline pipeline;
  /**
   * May be null, in which case every binding keeps its own value.
   */
  private final Map<PropertyBinding<?>, Object> preferences;
  private final List<LogSink> logSinks = new ArrayList<LogSink>();
  private StylesheetSource inputFilter;
  private Map<String, String> inputFilterParameters;
  private TransformSource outputFilter;
  private Map<String, String> outputFilterParameters;

  public AbstractPipelineJob(Pipeline pipeline, Map<PropertyBinding<?>, Object> preferences) {
    this.pipeline = pipeline;
    this.preferences = preferences;
  }

  /**
   * @return the user's value for the binding, else the binding's own value
   */
  public Object getPropertyValue(PropertyBinding<?> binding) {
    // containsKey, not a null check, decides the case, so a binding that the user mapped to null
    // yields null rather than its own value.
    return preferences != null && preferences.containsKey(binding) ? preferences.get(binding) : binding.getValue();
  }

  public void addLogSink(LogSink sink) {
    logSinks.add(sink);
  }

  public Iterable<LogSink> getLogSinks() {
    return logSinks;
  }

  /**
   * Replaces any earlier input filter; the parameter map is stored as given, not copied.
   */
  public void setInputFilter(StylesheetSource filter, Map<String, String> parameters) {
    inputFilter = filter;
    inputFilterParameters = parameters;
  }

  public StylesheetSource getInputFilter() {
    return inputFilter;
  }

  public Map<String, String> getInputFilterParameters() {
    return inputFilterParameters;
  }

  public void setOutputFilter(TransformSource filter, Map<String, String> parameters) {
    outputFilter = filter;
    outputFilterParameters = parameters;
  }

  public TransformSource getOutputFilter() {
    return outputFilter;
  }

  public Map<String, String> getOutputFilterParameters() {
    return outputFilterParameters;
  }
}
