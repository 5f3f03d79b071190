/*
 * Writes pipeline definitions and stylesheets into a temporary folder, points the
 * com.lorsatia.settings property at it, and looks pipelines up by key through
 * ConfigLoader.loadAll. One test builds a job from the plain pipeline with a changed parameter,
 * compares two tiny documents, and checks the exception cause and what a recording log sink
 * received. The other checks which definitions loadAll leaves out, and that set-up failures
 * surface as ComparisonConfigException wrapping a comparator ConfigurationException.
 */
package com.lorsatia.c.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import com.lorsatia.binding.PipelineJob;
import com.lorsatia.binding.error.ComparisonConfigException;
import com.lorsatia.binding.error.ComparisonException;
import com.lorsatia.binding.property.PropertyBinding;
import com.lorsatia.comparator.ProcessingException;
import com.lorsatia.logging.LogSink;
import com.lorsatia.transform.StylesheetSource;

public class PipelineRegistryTest {

  /**
   * A class rule keeps the folder for the whole class, so the static BeforeClass method can write
   * into it.
   */
  @ClassRule
  public static final TemporaryFolder settings = new TemporaryFolder();

  /**
   * An XSLT 2.0 stylesheet that copies its whole input and declares the title parameter that
   * plain.pipeline defines.
   */
  private static final String STYLESHEET = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:param name='title'/><xsl:template match='/'><xsl:copy-of select='.'/></xsl:template></xsl:stylesheet>";

  private static void write(String name, String content) throws IOException {
    FileWriter writer = new FileWriter(new File(settings.getRoot(), name));
    writer.write(content);
    writer.close();
  }

  @BeforeClass
  public static void definitions() throws IOException {
    write("copy.xsl", STYLESHEET);
    // An unterminated start tag, so any attempt to load this stylesheet fails; the second test
    // uses it as an input filter.
    write("broken.xsl", "<xsl:stylesheet");
    // plain names copy.xsl as its output and has one string parameter, title, with the value none.
    write("plain.pipeline", "<pipeline key='plain' label='Plain' descriptor='.xml'>"
        + "<parameter name='title' type='string' value='none' note='the title'/><output href='copy.xsl'/></pipeline>");
    // featured has only a boolean ignore-case parameter and no output stylesheet.
    write("featured.pipeline", "<pipeline key='featured' label='Featured' descriptor='.xml'>"
        + "<parameter name='ignore-case' type='boolean' value='true'/></pipeline>");
    // disabled has enabled set to false, unnamed has no key, and other.xml has a different root
    // element and extension; the second test expects disabled and other to be absent and every
    // loaded config to have a key.
    write("disabled.pipeline", "<pipeline key='disabled' label='Disabled' descriptor='.xml' enabled='false'/>");
    write("unnamed.pipeline", "<pipeline label='Unnamed' descriptor='.xml'/>");
    write("other.xml", "<configuration key='other' label='Other' descriptor='.xml'/>");
    // The property is set only after every file exists; the tests call loadAll afterwards.
    System.setProperty("com.lorsatia.settings", settings.getRoot().getPath());
  }

  /**
   * Calls loadAll again on each lookup and scans linearly; returns null when no loaded config has
   * the key, which the second test relies on.
   */
  private static ConfigLoader pipeline(String key) {
    for (ConfigLoader loader : ConfigLoader.loadAll()) {
      if (key.equals(loader.getConfig().getKey())) {
        return loader;
      }
    }
    return null;
  }

  /**
   * Compares <a/> with <b/> and discards the serialized result, so only the thrown exception and
   * the logging matter.
   */
  private static void compare(PipelineJob job) throws ComparisonException {
    job.compare(new InputSource(new StringReader("<a/>")), new InputSource(new StringReader("<b/>")),
        new StreamResult(new StringWriter()));
  }

  /** Records what a log sink is told. */
  private static class Sink implements LogSink {
    /**
     * Holds the last value passed to setIndent; the first test expects 1 after the failed run.
     */
    int indent;
    final List<String> lines = new ArrayList<String>();

    public void setIndent(int indent) {
      this.indent = indent;
    }

    /**
     * Records only level, line and column and ignores the message, so the assertions do not depend
     * on message wording.
     */
    public void logFine(int line, int column, String message) {
      lines.add("fine " + line + " " + column);
    }

    public void logInfo(int line, int column, String message) {
      lines.add("info " + line + " " + column);
    }
  }

  @Test
  public void aRegisteredPipelineRunsUpToTheLicenceRefusalAndLogsItsProgress() throws Exception {
    ConfigLoader plain = pipeline("plain");
    // Index 0 is title, the only parameter plain.pipeline declares.
    PropertyBinding<?> title = plain.getPropertyBindings().get(0);
    assertEquals("title", title.getTitle());
    Map<PropertyBinding<?>, Object> values = new HashMap<PropertyBinding<?>, Object>();
    values.put(title, "changed");
    // The map overrides title with changed; the second test passes null instead of a map.
    PipelineJob job = plain.createJob(values);
    Sink sink = new Sink();
    job.addLogSink(sink);
    try {
      compare(job);
      fail();
    } catch (ComparisonException e) {
      // fail() catches the case where compare returns normally; a thrown exception must have a
      // ProcessingException as its cause.
      assertTrue(e.getCause() instanceof ProcessingException);
    }
    assertEquals(1, sink.indent);
    // comparison started, output stage set up, result started; then the comparator refuses
    assertEquals("[fine 1 0, fine 2 0, info 2 1, fine 3 1]", sink.lines.toString());
  }

  @Test
  public void theRegistryKeepsOnlyEnabledNamedPipelinesAndJobsReportTheirSetUpFailures() throws Exception {
    assertEquals(null, pipeline("disabled"));
    assertEquals(null, pipeline("other"));
    for (ConfigLoader loader : ConfigLoader.loadAll()) {
      assertTrue(loader.getConfig().getKey() != null);
    }
    // the comparator knows no feature of that name
    try {
      compare(pipeline("featured").createJob(null));
      fail();
    } catch (ComparisonConfigException e) {
      assertTrue(e.getCause() instanceof com.lorsatia.comparator.ConfigurationException);
    }
    PipelineJob job = pipeline("plain").createJob(null);
    // Setting the malformed stylesheet does not throw here; the error appears only when compare
    // runs, as a ComparisonConfigException.
    job.setInputFilter(new StylesheetSource(new File(settings.getRoot(), "broken.xsl")), null);
    try {
      compare(job);
      fail();
    } catch (ComparisonConfigException e) {
      assertTrue(e.getCause() instanceof com.lorsatia.comparator.ConfigurationException);
    }
  }
}
