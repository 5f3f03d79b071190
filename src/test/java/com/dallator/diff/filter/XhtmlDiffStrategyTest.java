package com.dallator.diff.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.dallator.diff.AbstractDiffStrategy;
import com.dallator.diff.DiffEngine;
import com.lorsatia.api.ComparatorTest.PastLicenceCheck;
import com.lorsatia.api.UnknownFeatureException;
import com.lorsatia.comparator.NodeDiffEngine;

public class XhtmlDiffStrategyTest {

  private static Object call(Object target, String name, Object... args) throws Exception {
    for (Method method : target.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        method.setAccessible(true);
        try {
          return method.invoke(target, args);
        } catch (InvocationTargetException e) {
          throw (Exception) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Field field(Class<?> owner, String name) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /**
   * The path of diff behind the licence check: the strategy's DOCTYPEs and ignore-content transform,
   * its infilter and outfilter lists in a NodeDiffEngine whose comparator runs the steps after the
   * check, with the readers, system ids and output handler as runDiff sets them.
   */
  private static String diff(XhtmlDiffStrategy strategy, String first, String second) throws Exception {
    String[] contents = {first, second};
    call(strategy, "prepareDoctypes", (Object) contents);
    String dtd = XhtmlDiffStrategy.class.getResource("dtd/").toString();
    boolean filtered = field(AbstractDiffStrategy.class, "filterContent").get(strategy) != null;
    for (int i = 0; i < 2 && filtered; i++) {
      InputSource in = new InputSource(new StringReader(contents[i]));
      in.setSystemId(dtd);
      String transformed = (String) call(strategy, "transformSource", in, false);
      contents[i] = transformed == null ? contents[i] : transformed;
    }
    NodeDiffEngine engine = new NodeDiffEngine();
    field(NodeDiffEngine.class, "comparator").set(engine, new PastLicenceCheck(true));
    engine.setInputFilters((List<?>) call(strategy, "getInfilters"));
    engine.setOutputFilters((List<?>) call(strategy, "getOutfilters", false));
    SAXSource[] sources = new SAXSource[2];
    for (int i = 0; i < 2; i++) {
      XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
      reader.setEntityResolver(new XhtmlEntityResolver());
      InputSource in = new InputSource(new StringReader(contents[i]));
      in.setSystemId(dtd);
      sources[i] = new SAXSource(reader, in);
    }
    TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
    handler.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    Object doctype = call(strategy, "chooseDoctype");
    handler.getTransformer().setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, (String) field(doctype.getClass(), "publicId").get(doctype));
    handler.getTransformer().setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, (String) field(doctype.getClass(), "systemId").get(doctype));
    handler.getTransformer().setOutputProperty(OutputKeys.METHOD, "xml");
    handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "no");
    StringWriter out = new StringWriter();
    handler.setResult(new StreamResult(out));
    engine.compare(sources[0], sources[1], new SAXResult(handler));
    return out.toString();
  }

  private static String page(String body) {
    return "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>T</title></head><body>" + body + "</body></html>";
  }

  private static String body(String diff) {
    return diff.substring(diff.indexOf("<body>"), diff.indexOf("</html>"));
  }

  /** Marks the element with the id "ad" to be ignored. */
  private static final String IGNORE_AD = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template>"
      + "<xsl:template match=\"*[@id='ad']\"><xsl:copy><xsl:attribute name='ignore-element'>true</xsl:attribute>"
      + "<xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template></xsl:stylesheet>";

  @Test
  public void diffEndsAtTheComparatorsHiddenFeatureNames() throws Exception {
    DiffEngine engine = new DiffEngine();
    engine.setIgnoreContentFilter(IGNORE_AD);
    try {
      engine.diff("<!DOCTYPE html>" + page("<p>a</p>"), page("<p>b</p>"));
      fail("the front end's feature names are not the comparator's");
    } catch (UnknownFeatureException expected) {
    }
  }

  @Test
  public void changesAreMarkedInTheXhtml() throws Exception {
    String diff = diff(new XhtmlDiffStrategy(),
        "<?xml version=\"1.0\" encoding='UTF-8' standalone=\"no\"?>" + page("<p>The quick fox.</p><ul><li>one</li><li>two</li></ul><!-- a note --><?keep me?><script><![CDATA[a = 1;]]></script>"),
        page("<p>The quick brown fox.</p><p>New para</p><ul><li>two</li></ul><!-- a new note --><?keep me?><script><![CDATA[a = 2;]]></script>"));
    assertTrue(diff, diff.trim().startsWith("<!DOCTYPE html\n  PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"xhtml1-transitional.dtd\">"));
    assertEquals("<body><p>The quick <ins rodiff:index=\"1\">brown </ins>fox.</p><p rodiff:insert=\"true\" rodiff:index=\"2\">New para</p>"
        + "<ul><li rodiff:delete=\"true\" rodiff:index=\"3\">one</li><li>two</li></ul>"
        + "<!--delete4  a note --><!--insert4  a new note --><?unchanged keep me?>"
        + "<script xml:space=\"preserve\">delete5 a = 1;insert5 a = 2;</script></body>", body(diff));
  }

  @Test
  public void whitespaceOnlyEditsAreNotReported() throws Exception {
    assertEquals("<body><p>x. y z</p></body>", body(diff(new XhtmlDiffStrategy(), page("<p>x.y  z</p>"), page("<p>x. y z</p>"))));
  }

  @Test
  public void anIgnoreContentStylesheetHidesTheChangesInWhatItMarks() throws Exception {
    XhtmlDiffStrategy strategy = new XhtmlDiffStrategy();
    strategy.setIgnoreContentFilter(IGNORE_AD);
    String diff = diff(strategy, "<!DOCTYPE html>" + page("<div id='ad'><p>old <b>x</b> y</p><p>gone <i>z</i></p></div><p>a</p>"),
        page("<div id='ad'><p>new y</p></div><p>b</p>"));
    assertEquals("<body><div><p>new y</p></div><p><del rodiff:index=\"4\">a</del><ins rodiff:index=\"4\">b</ins></p></body>", body(diff));
  }

  @Test
  public void characterCompareRunsTheWordByWordFilter() throws Exception {
    XhtmlDiffStrategy strategy = new XhtmlDiffStrategy();
    strategy.setConfig(DiffEngine.CHARACTER_COMPARE_MODE, true);
    assertTrue(((List<?>) call(strategy, "getInfilters")).contains(WordByWordFilter.class));
    assertEquals("<body><p>The quick <ins rodiff:index=\"1\">brown </ins>fox.</p></body>",
        body(diff(strategy, page("<p>The quick fox.</p>"), page("<p>The quick brown fox.</p>"))));
  }
}
