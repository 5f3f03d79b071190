/*
 * Builds and runs a comparison chain around one ParserCore comparator. Stages are configured
 * first, through setInputFilters, setOutputFilters and the applyFilter methods, and shared
 * stylesheet parameters through setParameter. A run wraps each input's XMLReader in the input
 * stages and chains the output stages in front of the result as SAX handlers. The comparator then
 * reads both chains and writes into the first output stage. Progress listeners are told of every
 * stage and pass, and the compare methods map failures to the engine's exception types.
 */
package com.lorsatia.comparator;

import com.lorsatia.api.CodedException;
import com.lorsatia.api.ParserCore;
import com.lorsatia.core.Stage;
import com.lorsatia.core.TransformSource;
import com.lorsatia.pipe.LexicalXMLFilterImpl;
import com.lorsatia.pipe.XMLPushFilterAdapter;
import com.lorsatia.transform.SourceKind;
import com.lorsatia.transform.StylesheetSource;
import com.lorsatia.transform.TraceListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The pipelined comparator: each input runs through the input stages, the comparator
 * compares the two, and its delta runs through the output stages into the result.
 * A stage is a filter class (an XMLFilter, for output an XMLFilterImpl), or a stylesheet
 * (its URL, file or compiled templates), which is given the engine's parameters and its own.
 */
public class NodeDiffEngine {

  /**
   * One comparator per engine, shared by every compare call, so setFeature and applyTokens affect
   * all later runs.
   */
  private final ParserCore comparator = ParserCore.newInstance();
  private final List<Step> inputStages = new ArrayList<Step>();
  private final List<Step> outputStages = new ArrayList<Step>();
  /**
   * Parameters given to every stylesheet stage in insertion order; a stage's own parameter of the
   * same name wins, as Step.setParameters shows.
   */
  private final Map<String, String> parameters = new LinkedHashMap<String, String>();
  private final List<ProgressListener> listeners = new ArrayList<ProgressListener>();

  /**
   * Replaces all input stages, including any added by applyFilter, so call this before
   * applyFilter; these stages get no parameters of their own.
   */
  public void setInputFilters(List<?> stages) {
    inputStages.clear();
    for (Object stage : stages) {
      inputStages.add(new Step(stage, null));
    }
  }

  /**
   * Replaces all output stages, dropping any output filter applied earlier, so call this first.
   */
  public void setOutputFilters(List<?> stages) {
    outputStages.clear();
    for (Object stage : stages) {
      outputStages.add(new Step(stage, null));
    }
  }

  /** Adds an input stage after the others. */
  public void applyFilter(StylesheetSource filter, Map<String, String> filterParameters) {
    // The stage object is chosen by kind: CLASS gives the filter class, URL and FILE give the
    // location, and any other kind gives the compiled stylesheet.
    SourceKind kind = filter.getKind();
    Object stage = kind == SourceKind.CLASS ? filter.getClassSource() : kind == SourceKind.URL ? filter.getUrl()
        : kind == SourceKind.FILE ? filter.getFile() : filter.getExecutable().getUnderlyingCompiledStylesheet();
    Step step = new Step(stage, filterParameters);
    // Copied after the call's parameters, so for a shared name the filter's own value wins: with
    // filterParameters {a=1} and the filter's {a=2}, the stage uses a=2.
    step.parameters.putAll(filter.getParameters());
    inputStages.add(step);
  }

  /** Adds an output stage before the others, so that it gets the comparator's delta. */
  public void applyFilter(TransformSource filter, Map<String, String> filterParameters) {
    com.lorsatia.core.SourceKind kind = filter.getSourceKind();
    Object stage = kind == com.lorsatia.core.SourceKind.FILTER ? filter.getFilterClass()
        : kind == com.lorsatia.core.SourceKind.URL ? filter.getUrl()
        : kind == com.lorsatia.core.SourceKind.FILE ? filter.getFile() : filter.getTemplates();
    Step step = new Step(stage, filterParameters);
    for (Iterator<Map.Entry<String, String>> it = filter.getParameterEntries(); it.hasNext();) {
      Map.Entry<String, String> entry = it.next();
      step.parameters.put(entry.getKey(), entry.getValue());
    }
    // Index 0 makes this the first stage to get the comparator's delta, because run chains the
    // output stages from the last to the first.
    outputStages.add(0, step);
  }

  /** Sets a parameter of every stylesheet stage. */
  public void setParameter(String name, String value) {
    parameters.put(name, value);
  }

  public void addListener(ProgressListener listener) {
    listeners.add(listener);
  }

  /**
   * Tells a trace listener the same events: the passes are its items, and the set-up of all stages
   * its compilation.
   */
  public void addListener(final TraceListener trace) {
    // start is set when the comparison starts and reported at resultStarted, so the trace's
    // compile time covers all stage set-up before the comparator runs.
    addListener(new ProgressListener() {
      private long start;

      public void comparisonStarted() {
        start = System.nanoTime();
        trace.runStarted();
      }

      public void comparisonFinished(long startTime, long endTime) {
        trace.runFinished(startTime, endTime);
        trace.runEnded();
      }

      public void stageStarted(Stage stage) {
        trace.stageStarted(stage);
      }

      public void stageFinished(Stage stage, long startTime, long endTime) {
        trace.stageFinished(stage, startTime, endTime);
      }

      public void passStarted(Stage stage, int pass, String description) {
        trace.itemStarted(stage, pass, description);
      }

      public void passFinished(Stage stage, int pass, String description, long startTime, long endTime) {
        trace.itemFinished(stage, pass, description, startTime, endTime);
      }

      public void resultStarted() {
        trace.compileFinished(start, System.nanoTime());
      }

      // The trace gets no separate result event; runFinished at the end carries the whole time.
      public void resultFinished(long startTime, long endTime) {
      }
    });
  }

  /**
   * Counts each configured stage once, although each input stage is set up once per input.
   */
  public int getStageCount() {
    return inputStages.size() + outputStages.size();
  }

  public void setFeature(String name, boolean value) throws CodedException {
    comparator.setFeature(name, value);
  }

  public void applyTokens(long[] tokens) throws CodedException {
    comparator.applyTokens(tokens);
  }

  public void compare(SAXSource first, SAXSource second, Result result) throws CodedException {
    // A CodedException passes through unchanged; any other exception is wrapped in a
    // CodedException that keeps its message and cause.
    try {
      run(first, second, result);
    } catch (CodedException e) {
      throw e;
    } catch (Exception e) {
      throw new CodedException(e.getMessage(), e);
    }
  }

  /**
   * Compares two documents into a stream. A stage that can't be set up gives a ConfigurationException;
   * a failure while running is told by its first cause: an input that is not well-formed or not found
   * an InputException, a write that fails an OutputException, a stylesheet a FilterException, and the
   * comparator's own failures a ProcessingException.
   */
  public void compare(InputSource first, InputSource second, StreamResult result)
      throws InputException, ProcessingException, FilterException, OutputException, ConfigurationException {
    try {
      run(new SAXSource(first), new SAXSource(second), result);
    } catch (ConfigurationException e) {
      throw e;
    } catch (Exception e) {
      // Follows getCause to the end, so a wrapper exception holding an IOException is classed by
      // that IOException.
      Throwable cause = e;
      while (cause.getCause() != null) {
        cause = cause.getCause();
      }
      // FileNotFoundException is an IOException, so it must be tested before the IOException
      // branch, or a missing input would be reported as an OutputException.
      if (cause instanceof SAXParseException || cause instanceof FileNotFoundException) {
        throw new InputException(e.getMessage(), e);
      } else if (cause instanceof IOException) {
        throw new OutputException(e.getMessage(), e);
      } else if (cause instanceof TransformerException) {
        throw new FilterException(e.getMessage(), e);
      }
      throw new ProcessingException(e.getMessage(), e);
    }
  }

  private void run(SAXSource first, SAXSource second, Result result) throws Exception {
    // Taken before any listener is told, so the total time includes stage set-up.
    long start = System.nanoTime();
    for (ProgressListener listener : listeners) {
      listener.comparisonStarted();
    }
    // A new factory for each run, so stylesheet stages are compiled again on every run; input
    // stylesheet stages cast its filters to Saxon's Filter, so the factory must be Saxon's.
    SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance();
    // Slot 0 is the first input and slot 1 the second; each slot holds the outer end of that
    // input's chain.
    XMLReader[] readers = {reader(first), reader(second)};
    InputSource[] inputs = {first.getInputSource(), second.getInputSource()};
    // Stages wrap in list order, so with stages [A, B] each input is read as B over A over the
    // parser, and A sees the parsed events first.
    for (Step step : inputStages) {
      long stageStart = System.nanoTime();
      for (ProgressListener listener : listeners) {
        listener.stageStarted(step);
      }
      // Each pass builds a fresh filter for one input. Nothing is parsed yet, so the pass times
      // measure only set-up, and the description is that input's system id, which may be null.
      for (int pass = 0; pass < 2; pass++) {
        long passStart = System.nanoTime();
        for (ProgressListener listener : listeners) {
          listener.passStarted(step, pass + 1, inputs[pass].getSystemId());
        }
        XMLFilter filter = step.createInputFilter(factory, parameters);
        filter.setParent(readers[pass]);
        readers[pass] = filter;
        for (ProgressListener listener : listeners) {
          listener.passFinished(step, pass + 1, inputs[pass].getSystemId(), passStart, System.nanoTime());
        }
      }
      for (ProgressListener listener : listeners) {
        listener.stageFinished(step, stageStart, System.nanoTime());
      }
    }
    Result target = result;
    // Walking backwards makes each stage's target the stage after it: with [X, Y], Y writes to the
    // result, X writes to Y, and the comparator writes to X.
    for (int i = outputStages.size() - 1; i >= 0; i--) {
      Step step = outputStages.get(i);
      long stageStart = System.nanoTime();
      for (ProgressListener listener : listeners) {
        listener.stageStarted(step);
      }
      target = step.createOutputFilter(factory, parameters, target);
      for (ProgressListener listener : listeners) {
        listener.stageFinished(step, stageStart, System.nanoTime());
      }
    }
    long resultStart = System.nanoTime();
    for (ProgressListener listener : listeners) {
      listener.resultStarted();
    }
    // Both inputs are parsed here, as the comparator reads through the wrapped readers.
    comparator.compare(new SAXSource(readers[0], inputs[0]), new SAXSource(readers[1], inputs[1]), target);
    long end = System.nanoTime();
    // Each listener gets resultFinished and then comparisonFinished, both ending at the same time.
    for (ProgressListener listener : listeners) {
      listener.resultFinished(resultStart, end);
      listener.comparisonFinished(start, end);
    }
  }

  /**
   * A source without its own reader gets a new namespace-aware SAX parser, one for each input.
   */
  private XMLReader reader(SAXSource source) throws Exception {
    XMLReader reader = source.getXMLReader();
    if (reader == null) {
      SAXParserFactory parsers = SAXParserFactory.newInstance();
      parsers.setNamespaceAware(true);
      reader = parsers.newSAXParser().getXMLReader();
    }
    return reader;
  }

  /** A stage: a filter class, or a stylesheet's URL, file or templates, with its own parameters. */
  private static class Step implements Stage {

    /**
     * A Class, a Templates, a File, or an object whose toString gives a stylesheet's system id,
     * such as a URL.
     */
    final Object source;
    /**
     * Filled by copying, so later changes to the caller's map don't reach this stage.
     */
    final Map<String, String> parameters = new LinkedHashMap<String, String>();

    Step(Object source, Map<String, String> stepParameters) {
      this.source = source;
      if (stepParameters != null) {
        parameters.putAll(stepParameters);
      }
    }

    XMLFilter createInputFilter(SAXTransformerFactory factory, Map<String, String> common) throws ConfigurationException {
      try {
        // A filter class is instantiated through its no-argument constructor and gets no
        // parameters; any failure, including a class that is not an XMLFilter, becomes a
        // ConfigurationException.
        if (source instanceof Class) {
          return (XMLFilter) ((Class<?>) source).newInstance();
        }
        XMLFilter filter = factory.newXMLFilter(templates(factory));
        // Saxon's Filter exposes its Transformer, which is how the stylesheet gets its parameters.
        setParameters(((net.sf.saxon.Filter) filter).getTransformer(), common);
        return filter;
      } catch (Exception e) {
        throw new ConfigurationException(e.getMessage(), e);
      }
    }

    SAXResult createOutputFilter(SAXTransformerFactory factory, Map<String, String> common, Result target)
        throws ConfigurationException {
      try {
        SAXResult next;
        if (source instanceof Class) {
          // An output class must be an XMLFilterImpl. A LexicalXMLFilterImpl has its own adapter
          // constructor, and any other filter is passed as its own lexical handler only if it
          // implements LexicalHandler.
          XMLFilterImpl filter = (XMLFilterImpl) ((Class<?>) source).newInstance();
          XMLPushFilterAdapter adapter = filter instanceof LexicalXMLFilterImpl ? new XMLPushFilterAdapter((LexicalXMLFilterImpl) filter)
              : new XMLPushFilterAdapter(filter, filter instanceof LexicalHandler ? (LexicalHandler) filter : null);
          adapter.setResult(target);
          next = new SAXResult(adapter);
          // The adapter, like the transformer handler below, is set as both content and lexical
          // handler, so that comments and CDATA in the delta reach the stage.
          next.setLexicalHandler(adapter);
        } else {
          // A stylesheet stage is compiled, given its parameters, and writes its output to target.
          TransformerHandler handler = factory.newTransformerHandler(templates(factory));
          setParameters(handler.getTransformer(), common);
          handler.setResult(target);
          next = new SAXResult(handler);
          next.setLexicalHandler(handler);
        }
        return next;
      } catch (Exception e) {
        throw new ConfigurationException(e.getMessage(), e);
      }
    }

    private Templates templates(SAXTransformerFactory factory) throws TransformerException {
      // Compiled templates are used as they are; a File is read directly, and any other source is
      // taken as a system id from its toString. Class sources never reach here.
      return source instanceof Templates ? (Templates) source
          : factory.newTemplates(source instanceof File ? new StreamSource((File) source) : new StreamSource(source.toString()));
    }

    /**
     * Common parameters are set first and the stage's own after them, so a stage value replaces a
     * common one of the same name: common {lang=en} with stage {lang=de} gives lang=de.
     */
    private void setParameters(Transformer transformer, Map<String, String> common) {
      for (Map.Entry<String, String> entry : common.entrySet()) {
        transformer.setParameter(entry.getKey(), entry.getValue());
      }
      for (Map.Entry<String, String> entry : parameters.entrySet()) {
        transformer.setParameter(entry.getKey(), entry.getValue());
      }
    }

    @Override
    public String toString() {
      // Class stages are shown by class name, the rest by their own toString.
      return source instanceof Class ? ((Class<?>) source).getName() : source.toString();
    }
  }
}
