package com.lorsatia.c;

import com.lorsatia.api.CodedException;
import com.lorsatia.comparator.NodeDiffEngine;

import java.io.Serializable;
import java.util.List;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

/**
 * The pipelined comparator under the short names the XHTML front end calls.
 */
public class g {

  private final NodeDiffEngine engine = new NodeDiffEngine();

  /** Sets the input stages. */
  public void b(List<? extends Serializable> infilters) {
    engine.setInputFilters(infilters);
  }

  /** Sets the output stages. */
  public void d(List<? extends Serializable> outfilters) {
    engine.setOutputFilters(outfilters);
  }

  /** Sets a feature of the comparator. */
  public void c(String name, boolean value) throws CodedException {
    engine.setFeature(name, value);
  }

  /** Hands a licence key to the comparator. */
  public void b(long[] keys) throws CodedException {
    engine.applyTokens(keys);
  }

  /** Compares two documents and writes the delta through the output stages. */
  public void b(SAXSource first, SAXSource second, SAXResult result) throws CodedException {
    engine.compare(first, second, result);
  }
}
