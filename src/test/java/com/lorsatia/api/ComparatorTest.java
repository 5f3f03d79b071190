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

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.lorsatia.diff.DiffContext;
import com.lorsatia.diff.Emitter;
import com.lorsatia.diff.TreeUtil;
import com.lorsatia.pipe.filters.OrphanedWordOutfilter;
import com.lorsatia.pipe.filters.Pipeline;
import com.lorsatia.pipe.filters.WordByWordOutfilter2;
import com.lorsatia.pipe.filters.dx2.wbw.WordInfilter;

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

  /**
   * A comparator whose compare runs the steps that follow the licence check, on the session that
   * compare sets up before it: with the comparator's defaults (whitespace ignored, empty text
   * skipped), or with whitespace compared.
   */
  public static class PastLicenceCheck extends XmlComparator {
    private final boolean ignoreWhitespace;

    public PastLicenceCheck(boolean ignoreWhitespace) {
      this.ignoreWhitespace = ignoreWhitespace;
    }

    /** Sets up the session as compare does before the licence check. */
    PastLicenceCheck begin() {
      session = new DiffContext();
      session.getStats().reset();
      session.getStats().setIgnoreWhitespace(ignoreWhitespace);
      session.getStats().setSkipEmpty(ignoreWhitespace);
      session.getHandler().init();
      if (errorHandler == null) {
        setErrorHandler(new DefaultErrorHandler());
      }
      session.setOutput(errorHandler);
      return this;
    }

    @Override
    public synchronized void compare(Source in1, Source in2, Result result) throws CodedException {
      begin();
      load(this, in1, in2, true);
      session.clearCaches();
      Emitter reporter = session.getEmitter();
      reporter.addChange(0, firstResult);
      reporter.addChange(1, secondResult);
      reporter.finish();
      if (TreeUtil.equalTrees(false, false, false, firstResult.getRoot(), secondResult.getRoot())) {
        reporter.removeNode(0, firstResult.getRoot());
      } else {
        TreeUtil.diffTrees(session, firstResult.getRoot(), secondResult.getRoot(), reporter);
      }
      reporter.setCompact(true);
      reporter.writeResult(result, errorHandler);
    }
  }

  /** The two loading threads of compare (verbose) or compareEqual, as the comparator runs them. */
  private static void load(XmlComparator comparator, Source first, Source second, boolean verbose) throws CodedException {
    try {
      Method run = XmlComparator.class.getDeclaredMethod("runParallel", Source.class, Source.class, int.class, boolean.class);
      run.setAccessible(true);
      run.invoke(comparator, first, second, -1, verbose);
    } catch (InvocationTargetException e) {
      throw (CodedException) e.getCause();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String delta(String first, String second, boolean ignoreWhitespace) throws Exception {
    StringWriter out = new StringWriter();
    new PastLicenceCheck(ignoreWhitespace).compare(source(first), source(second), new StreamResult(out));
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
    XmlComparator comparator = new PastLicenceCheck(false).begin();
    load(comparator, source(doc), source(doc), false);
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
  public void sameNamedSiblingsArePairedByContent() throws Exception {
    String list = "<ul><li>one</li><li>two</li><li>three</li></ul>";
    String same = "<li lorsatia:delta=\"unchanged\">two</li><li lorsatia:delta=\"unchanged\">three</li></ul>";
    assertTrue(delta(list, "<ul><li>zero</li><li>one</li><li>two</li><li>three</li></ul>", true).endsWith(
        "<li lorsatia:delta=\"add\">zero</li><li lorsatia:delta=\"unchanged\">one</li>" + same));
    assertTrue(delta(list, "<ul><li>two</li><li>three</li></ul>", true).endsWith(
        "<li lorsatia:delta=\"delete\">one</li>" + same));
  }

  /** WordInfilter on both inputs, the comparator's steps, then the two v1 word outfilters, parsed back. */
  private static Document words(String first, String second) throws Exception {
    String delta = delta(Pipeline.run(first, new WordInfilter()), Pipeline.run(second, new WordInfilter()), true);
    return parse(Pipeline.run(delta, new OrphanedWordOutfilter(), new WordByWordOutfilter2()));
  }

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  @Test
  public void wordStagesMarkTheWordsThatChangedAndKeepTheSpaces() throws Exception {
    String doc = "<p>The quick brown fox jumps.</p>";
    Element p = words("<p>The quick fox jumps.</p>", doc).getDocumentElement();
    assertEquals("The quick brown fox jumps.", p.getTextContent());
    assertEquals("brown ", p.getElementsByTagNameNS(Pipeline.NS, "PCDATAnew").item(0).getTextContent());
    p = words(doc, "<p>The quick red fox jumps.</p>").getDocumentElement();
    assertEquals("The quick brownred fox jumps.", p.getTextContent());
    assertEquals(1, p.getElementsByTagNameNS(Pipeline.NS, "PCDATAmodify").getLength());
  }

  @Test
  public void theDeltaWritesTheDocumentsOwnSpacesAndXmlNames() throws Exception {
    String doc = "<p xml:lang=\"en\"><b>bold</b> <i>it</i></p>";
    assertEquals("<p " + NS + " xml:lang=\"en\" lorsatia:delta=\"unchanged\"><b>bold</b> <i>it</i></p>", delta(doc, doc, true));
    Element p = parse(delta(doc, "<p xml:lang=\"de\"><b>bold</b> <i>its</i></p>", true)).getDocumentElement();
    assertEquals("de", p.getAttributeNS(XMLConstants.XML_NS_URI, "lang"));
    assertEquals("endebold itits", p.getTextContent());
  }

  @Test
  public void ignoringWhitespaceChangesTheResult() throws Exception {
    assertTrue(delta("<r>a b</r>", "<r>ab</r>", false).contains("WFmodify"));
    assertFalse(delta("<r>a b</r>", "<r>ab</r>", true).contains("WFmodify"));
  }

  @Test
  public void rootsOfDifferentTypesAreRefused() throws Exception {
    try {
      load(new PastLicenceCheck(false).begin(), source("<a/>"), source("<b/>"), true);
      fail("the roots differ");
    } catch (TreeMismatchException expected) {
    }
  }
}
