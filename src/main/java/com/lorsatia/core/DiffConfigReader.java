package com.lorsatia.core;

import com.lorsatia.comparator.ConfigurationException;
import com.lorsatia.comparator.PipelineDefinition;
import com.lorsatia.xml.EntityResolverConfigs;

import org.xml.sax.InputSource;

/**
 * Reads a pipeline definition file for the Saxon extension functions.
 */
public class DiffConfigReader extends PipelineDefinition {

  /**
   * The default entity resolver setup is used for every definition this reader loads.
   */
  public DiffConfigReader(InputSource source) throws ConfigurationException {
    super(source, EntityResolverConfigs.createDefault(), false);
  }

  /**
   * @return an engine with the definition's stages and parameter defaults
   */
  public DiffEngine getEngine() throws ConfigurationException {
    // Each call configures and returns a new engine.
    return configure(new DiffEngine(), null, null);
  }
}
