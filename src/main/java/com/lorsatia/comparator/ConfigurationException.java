package com.lorsatia.comparator;

import com.lorsatia.core.XmlBaseException;

/**
 * Thrown by {@link NodeDiffEngine} when the pipeline or one of its stages can't be set up.
 */
public class ConfigurationException extends XmlBaseException {

  public ConfigurationException(String message, Throwable cause) {
    // PipelineDefinition also throws this with a null cause when it rejects a file.
    super(message, cause);
  }
}
