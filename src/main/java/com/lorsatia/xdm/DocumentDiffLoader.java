package com.lorsatia.xdm;

import com.lorsatia.comparator.ConfigurationException;
import com.lorsatia.comparator.PipelineDefinition;
import com.lorsatia.xml.EntityResolverConfigs;

import java.util.Map;

import net.sf.saxon.s9api.Processor;

import org.xml.sax.InputSource;

/**
 * Reads a pipeline definition file into engines that compare Saxon trees.
 */
public class DocumentDiffLoader extends PipelineDefinition {

  public DocumentDiffLoader(InputSource source) throws ConfigurationException {
    // Every definition is read with a new default catalog resolver chain.
    super(source, EntityResolverConfigs.createDefault(), false);
  }

  /**
   * @see PipelineDefinition#createEngine(Map, Map)
   */
  public NodeDiffEngine createEngine(Map<String, Boolean> features, Map<String, String> values, Processor processor)
      throws ConfigurationException {
    // A new engine per call, bound to the given processor, so its trees belong to that processor.
    return configure(new NodeDiffEngine(processor), features, values);
  }
}
