package com.lorsatia.binding;

import com.lorsatia.binding.property.PropertyBinding;

import java.util.List;
import java.util.Map;

/**
 * A comparison pipeline that a program offers to its user: a label, the properties
 * the user can set, and the jobs that compare documents with those settings.
 */
public abstract class Pipeline {

  protected final String label;
  protected final String descriptor;
  private final List<PropertyBinding<?>> propertyBindings;

  public Pipeline(String label, List<PropertyBinding<?>> propertyBindings, String descriptor) {
    this.label = label;
    // The list is kept as given; getPropertyBindings returns this same list, not a copy.
    this.propertyBindings = propertyBindings;
    this.descriptor = descriptor;
  }

  public List<PropertyBinding<?>> getPropertyBindings() {
    return propertyBindings;
  }

  /**
   * @param preferences the values the user gave to the property bindings; a binding
   *                    that has none keeps its own value
   */
  public abstract PipelineJob createJob(Map<PropertyBinding<?>, Object> preferences);
}
