package com.lorsatia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.lorsatia.diff.DiffContext;
import com.lorsatia.diff.Emitter;
import com.lorsatia.diff.TreeUtil;

public class ComparatorTest {

  private static final String NS = "xmlns:lorsatia=\"http://www.lorsatia.com/ns/well-formed-delta-v1\"";

  private static Source source(String xml) {
    return new StreamSource(new StringReader(xml));
  }

  /** Records what a comparison reports. */
  private static class Recorder extends DefaultErrorHandler {
    final List<CodedException> reported = new ArrayList<CodedException>();

    @Override
    public void onFatalError(CodedException e) throws CodedException {
      reported.add(e);
      super.onFatalError(e);
    }
  }

  /** The session that compare sets up before the licence check, with the option given. */
  private static XmlComparator comparator(boolean ignoreWhitespace) {
    XmlComparator comparator = new XmlComparator();
    comparator.session = new DiffContext();
    comparator.session.getStats().reset();
    comparator.session.getStats().setIgnoreWhitespace(ignoreWhitespace);
    comparator.session.getHandler().init();
    comparator.setErrorHandler(new DefaultErrorHandler());
    comparator.session.setOutput(comparator.errorHandler);
    return comparator;
  }

  /** The two loading threads of compare (verbose) or compareEqual, as the comparator runs them. */
  private static void load(XmlComparator comparator, String first, String second, boolean verbose) throws Exception {
    Method run = XmlComparator.class.getDeclaredMethod("runParallel", Source.class, Source.class, int.class, boolean.class);
    run.setAccessible(true);
    try {
      run.invoke(comparator, source(first), source(second), -1, verbose);
    } catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  /** The steps of compare after the licence check. */
  private static String delta(String first, String second, boolean ignoreWhitespace) throws Exception {
    XmlComparator comparator = comparator(ignoreWhitespace);
    load(comparator, first, second, true);
    comparator.session.clearCaches();
    Emitter reporter = comparator.session.getEmitter();
    reporter.addChange(0, comparator.firstResult);
    reporter.addChange(1, comparator.secondResult);
    reporter.finish();
    if (TreeUtil.equalTrees(false, false, false, comparator.firstResult.getRoot(), comparator.secondResult.getRoot())) {
      reporter.removeNode(0, comparator.firstResult.getRoot());
    } else {
      TreeUtil.diffTrees(comparator.session, comparator.firstResult.getRoot(), comparator.secondResult.getRoot(), reporter);
    }
    reporter.setCompact(true);
    StringWriter out = new StringWriter();
    reporter.writeResult(new StreamResult(out), comparator.errorHandler);
    return out.toString().replaceFirst("<\\?xml[^>]*\\?>", "");
  }

  @Test
  public void comparisonEndsInTheLicenceRefusal() throws Exception {
    ParserCore comparator = ParserCore.newInstance();
    Recorder recorder = new Recorder();
    comparator.setErrorHandler(recorder);
    try {
      comparator.compare(source("<a/>"), source("<a/>"), new StreamResult(new StringWriter()));
      fail("there is no licence");
    } catch (NoResultException e) {
      assertEquals(1, recorder.reported.size());
      assertTrue(recorder.reported.get(0) == e);
    }
    try {
      comparator.applyTokens(new long[] {0L});
      fail("the placeholder key is refused");
    } catch (SimpleException expected) {
    }
  }

  @Test
  public void xmlReaderReportsTheRefusalAsAFatalError() throws Exception {
    ConfigurableXmlReader reader = ParserCore.newInstance().newXmlReader();
    reader.setPrimaryInput(new InputSource(new StringReader("<a/>")));
    reader.setSecondaryInput(new InputSource(new StringReader("<a/>")));
    final List<Exception> fatal = new ArrayList<Exception>();
    reader.setErrorHandler(new DefaultHandler() {
      @Override
      public void fatalError(SAXParseException e) {
        fatal.add(e.getException());
      }
    });
    try {
      reader.parse(new InputSource());
      fail("there is no licence");
    } catch (SAXParseException e) {
      assertTrue(e.getException() instanceof NoResultException);
      assertTrue(fatal.get(fatal.size() - 1) instanceof NoResultException);
    }
  }

  @Test
  public void identicalDocumentsAreEqualAndGiveAnUnchangedDelta() throws Exception {
    String doc = "<r><a>x</a><b>y</b></r>";
    XmlComparator comparator = comparator(false);
    load(comparator, doc, doc, false);
    assertTrue(TreeUtil.equalTrees(false, false, false, comparator.firstResult.getRoot(), comparator.secondResult.getRoot()));
    assertEquals("<r " + NS + " lorsatia:delta=\"unchanged\"><a>x</a><b>y</b></r>", delta(doc, doc, false));
  }

  @Test
  public void changesGiveTheirDeltaMarkup() throws Exception {
    String doc = "<r xmlns:n='urn:n'><a n:k='1'>x</a><b>y</b></r>";
    String out = delta(doc, "<r xmlns:n='urn:n'><a n:k='1'>x</a><b>z</b></r>", false);
    assertTrue(out, out.contains("<b lorsatia:delta=\"WFmodify\"><lorsatia:PCDATAmodify><lorsatia:PCDATAold>y"
        + "</lorsatia:PCDATAold><lorsatia:PCDATAnew>z</lorsatia:PCDATAnew></lorsatia:PCDATAmodify></b>"));
    assertTrue(out, out.contains("lorsatia:delta=\"unchanged\">x</a>"));
    out = delta(doc, "<r xmlns:n='urn:n'><a n:k='1'>x</a><c>new</c><b>y</b></r>", false);
    assertTrue(out, out.contains("<c lorsatia:delta=\"add\">new</c><b lorsatia:delta=\"unchanged\">y</b>"));
    out = delta(doc, "<r xmlns:n='urn:n'><b>y</b></r>", false);
    assertTrue(out, out.contains("lorsatia:delta=\"delete\">x</a><b lorsatia:delta=\"unchanged\">y</b>"));
    out = delta(doc, "<r xmlns:n='urn:n'><a n:k='2'>x</a><b>y</b></r>", false);
    assertTrue(out, out.contains("n:k=\"2\" lorsatia:delta=\"WFmodify\"><lorsatia:attributes>"));
    assertTrue(out, out.contains("<lorsatia:PCDATAold>1</lorsatia:PCDATAold><lorsatia:PCDATAnew>2</lorsatia:PCDATAnew>"));
  }

  @Test
  public void ignoringWhitespaceChangesTheResult() throws Exception {
    assertTrue(delta("<r>a b</r>", "<r>ab</r>", false).contains("WFmodify"));
    assertFalse(delta("<r>a b</r>", "<r>ab</r>", true).contains("WFmodify"));
  }

  @Test
  public void rootsOfDifferentTypesAreRefused() throws Exception {
    try {
      load(comparator(false), "<a/>", "<b/>", true);
      fail("the roots differ");
    } catch (TreeMismatchException expected) {
    }
  }
}
