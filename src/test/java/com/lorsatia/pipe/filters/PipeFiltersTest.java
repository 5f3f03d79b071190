/*
 * Runs each filter of the package, plus the dx2.wbw word filters, through Pipeline.run on small
 * documents and compares the serialized output. Fixtures come from Pipeline.v1, v2 and doc: v1
 * tokens carry lorsatia:delta with WFmodify markup, and v2 tokens carry lorsatia:deltaV2 with A
 * and B texts. Several tests put an orphaned-word outfilter before an aggregating outfilter, so
 * the first filter's merged output becomes the second's input. The last test gathers edge cases:
 * event switches, text placement around comments and processing instructions, text split across
 * chunks, error causes, push adaptation and end-element URIs.
 */
package com.lorsatia.pipe.filters;

import static com.lorsatia.pipe.filters.Pipeline.NS;
import static com.lorsatia.pipe.filters.Pipeline.doc;
import static com.lorsatia.pipe.filters.Pipeline.run;
import static com.lorsatia.pipe.filters.Pipeline.v1;
import static com.lorsatia.pipe.filters.Pipeline.v2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

import com.lorsatia.pipe.SwitchableXMLFilterImpl;
import com.lorsatia.pipe.XMLPushFilterAdapter;
import com.lorsatia.pipe.filters.dx2.wbw.IllegalDeltaTypeException;
import com.lorsatia.pipe.filters.dx2.wbw.WordInfilter;
import com.lorsatia.pipe.filters.dx2.wbw.WordOutfilter;

public class PipeFiltersTest {

  /**
   * MODIFIED is one changed word, a to b, then an unchanged space; ORPHAN is an unchanged word U,
   * then an unchanged space.
   */
  private static final String MODIFIED = v1("word", "WFmodify", "a", "b") + v1("space", "unchanged", " ", null);
  private static final String ORPHAN = v1("word", "unchanged", "U", null) + v1("space", "unchanged", " ", null);
  /**
   * The same two tokens in v2 markup; a null B text yields A=B.
   */
  private static final String MODIFIED_V2 = v2("word", "a", "b") + v2("space", " ", null);
  private static final String ORPHAN_V2 = v2("word", "U", null) + v2("space", " ", null);

  /** Switches comments off once the parent is set, which resets the switches. */
  private static class NoComments extends SwitchableXMLFilterImpl {
    @Override
    protected void configureParentXmlReader(XMLReader parent, boolean isInCascade)
        throws SAXNotRecognizedException, SAXNotSupportedException {
      super.configureParentXmlReader(parent, isInCascade);
      setProcessFilter(SaxEventItem.COMMENT, false);
    }
  }

  @Test
  public void normalizeSpaceCollapsesWhitespaceOutsidePreserve() throws Exception {
    // In a, "  x \n  y  " collapses to " x y "; b, with xml:space='preserve', keeps its text
    // exactly as written.
    assertEquals("<r><a> x y </a><b xml:space=\"preserve\">  x   y  </b></r>",
        run("<r><a>  x \n  y  </a><b xml:space='preserve'>  x   y  </b></r>", new NormalizeSpace()));
  }

  @Test
  public void wordInfilterSplitsTextUnlessWordByWordIsOff() throws Exception {
    // The text of p is split into word, punctuation and space elements; q sets
    // lorsatia:word-by-word to false, so "a b" stays plain text.
    String out = run("<r><p>Hello, world</p><q xmlns:lorsatia='" + NS + "' lorsatia:word-by-word='false'>a b</q></r>",
        new WordInfilter());
    assertTrue(out, out.contains("<p><lorsatia:word>Hello</lorsatia:word><lorsatia:punctuation>,</lorsatia:punctuation>"
        + "<lorsatia:space> </lorsatia:space><lorsatia:word>world</lorsatia:word></p>"));
    assertTrue(out, out.contains("lorsatia:word-by-word=\"false\">a b</q>"));
  }

  @Test
  public void orphanedUnchangedWordJoinsTheChangeAroundIt() throws Exception {
    // Three changed words, one unchanged word, then three more changed: the orphan U becomes a
    // WFmodify word whose old and new halves are both U.
    String in = doc("lorsatia:delta='WFmodify'", MODIFIED + MODIFIED + MODIFIED + ORPHAN + MODIFIED + MODIFIED + MODIFIED);
    String out = run(in, new OrphanedWordOutfilter());
    assertTrue(out, out.contains("<lorsatia:word lorsatia:delta=\"WFmodify\"><lorsatia:PCDATAmodify>"
        + "<lorsatia:PCDATAold>U</lorsatia:PCDATAold><lorsatia:PCDATAnew>U</lorsatia:PCDATAnew>"));
    // two unchanged words among two changed ones are too many to join
    out = run(doc("lorsatia:delta='WFmodify'", MODIFIED + ORPHAN + ORPHAN + MODIFIED), new OrphanedWordOutfilter());
    assertTrue(out, out.contains("<lorsatia:word lorsatia:delta=\"unchanged\">U</lorsatia:word>"));
  }

  @Test
  public void v1AggregationGivesBackTextAndPcdataMarkup() throws Exception {
    // The modified, deleted and added words with the unchanged space between them form one change:
    // old is quick, space, brown and new is slow, space, red, because the deleted word goes only
    // to the old half and the added word only to the new half; the unchanged The and fox stay
    // plain text.
    String in = doc("lorsatia:delta='WFmodify'", v1("word", "unchanged", "The", null) + v1("space", "unchanged", " ", null)
        + v1("word", "WFmodify", "quick", "slow") + v1("space", "unchanged", " ", null)
        + v1("word", "delete", "brown", null) + v1("word", "add", "red", null) + v1("space", "unchanged", " ", null)
        + v1("word", "unchanged", "fox", null));
    assertEquals("<p xmlns:lorsatia=\"" + NS + "\" lorsatia:delta=\"WFmodify\">The <lorsatia:PCDATAmodify>"
        + "<lorsatia:PCDATAold>quick brown</lorsatia:PCDATAold><lorsatia:PCDATAnew>slow red</lorsatia:PCDATAnew>"
        + "</lorsatia:PCDATAmodify> fox</p>", run(in, new WordByWordOutfilter2()));
    // an added region keeps its text plain
    assertEquals("<p xmlns:lorsatia=\"" + NS + "\" lorsatia:delta=\"add\">new text</p>",
        run(doc("lorsatia:delta='add'", v1("word", "add", "new", null) + v1("space", "add", " ", null)
            + v1("word", "add", "text", null)), new WordByWordOutfilter2()));
  }

  @Test
  public void v1OutfiltersInSequenceMergeTheOrphanIntoOneChange() throws Exception {
    String in = doc("lorsatia:delta='WFmodify'", MODIFIED + MODIFIED + MODIFIED + ORPHAN + MODIFIED + MODIFIED + MODIFIED);
    // The first filter turns U into a modify; the second then folds all seven words and their
    // spaces into one PCDATAmodify.
    assertTrue(run(in, new OrphanedWordOutfilter(), new WordByWordOutfilter2()).contains(
        "<lorsatia:PCDATAold>a a a U a a a</lorsatia:PCDATAold><lorsatia:PCDATAnew>b b b U b b b</lorsatia:PCDATAnew>"));
  }

  @Test
  public void v2OutfiltersMergeTheOrphanIntoOneTextGroup() throws Exception {
    String in = doc("lorsatia:deltaV2='A!=B'",
        MODIFIED_V2 + MODIFIED_V2 + MODIFIED_V2 + ORPHAN_V2 + MODIFIED_V2 + MODIFIED_V2 + MODIFIED_V2);
    // Without the orphan filter, each run of changed words becomes its own textGroup with A and B
    // texts, and U stays plain text between two groups.
    String grouped = run(in, new WordOutfilter());
    assertTrue(grouped, grouped.contains("<lorsatia:text lorsatia:deltaV2=\"A\">a a a</lorsatia:text>"
        + "<lorsatia:text lorsatia:deltaV2=\"B\">b b b</lorsatia:text></lorsatia:textGroup> U <lorsatia:textGroup"));
    // With the v2 orphan filter first, a single text group spans all seven words.
    String merged = run(in, new com.lorsatia.pipe.filters.dx2.wbw.OrphanedWordOutfilter(), new WordOutfilter());
    assertTrue(merged, merged.contains("<lorsatia:text lorsatia:deltaV2=\"A\">a a a U a a a</lorsatia:text>"
        + "<lorsatia:text lorsatia:deltaV2=\"B\">b b b U b b b</lorsatia:text>"));
  }

  @Test
  public void lexicalPreservationKeepsWhatItsSwitchesSay() throws Exception {
    // The fixture has an internal subset declaring entity e, a comment before the root, a
    // processing instruction, a comment inside the root and a reference to e.
    String in = "<!DOCTYPE r [<!ENTITY e 'EE'>]><!--c--><r><?p d?><!--x-->&e;</r>";
    String all = run(in, new LexicalPreservation());
    // By default everything is kept: the doctype and entity declaration as preserve elements, the
    // processing instruction as pi:p, the comment as preserve:comment, and the reference as er:e
    // around its replacement text EE.
    assertTrue(all, all.contains("<preserve:doctype name=\"r\"><preserve:internalParsedGeneralEntityDecl name=\"e\""));
    assertTrue(all, all.contains("<pi:p>d</pi:p><preserve:comment>x</preserve:comment><er:e>EE</er:e>"));
    LexicalPreservation some = new LexicalPreservation();
    // Turning off these two switches drops the comment and doctype markup, while processing
    // instructions are still preserved.
    some.setPreserveComments(false);
    some.setPreserveDoctype(false);
    String out = run(in, some);
    assertFalse(out, out.contains("preserve:comment") || out.contains("preserve:doctype"));
    assertTrue(out, out.contains("<pi:p>d</pi:p>"));
  }

  @Test
  public void cleanHouseStripsTheDeltaNamespaces() throws Exception {
    // The lorsatia:delta attributes, the lorsatia:attributes element with its text gone, and the
    // lorsatia namespace declaration are removed; the other namespace, its element and its text k
    // stay.
    assertEquals("<r xmlns:x=\"http://www.lorsatia.com/ns/other\"><a>t</a><x:b>k</x:b></r>",
        run("<r xmlns:lorsatia='" + NS + "' xmlns:x='http://www.lorsatia.com/ns/other'><a lorsatia:delta='add'>t"
            + "<lorsatia:attributes>gone</lorsatia:attributes></a><x:b lorsatia:delta='add'>k</x:b></r>", new CleanHouse()));
  }

  @Test
  public void switchedOffEventsAreDropped() throws Exception {
    // Only the COMMENT switch is off, so the processing instruction and the text pass through
    // unchanged.
    assertEquals("<r><?p d?>t</r>", run("<r><!--c--><?p d?>t</r>", new NoComments()));
  }

  @Test
  public void slipsInTheFilters() throws Exception {
    // a processing instruction is gated on its own switch, not the comment one
    LexicalPreservation noComments = new LexicalPreservation() {
      @Override
      protected void configureParentXmlReader(XMLReader parent, boolean isInCascade)
          throws SAXNotRecognizedException, SAXNotSupportedException {
        super.configureParentXmlReader(parent, isInCascade);
        setProcessFilter(SaxEventItem.COMMENT, false);
      }
    };
    // With only COMMENT off, the processing instruction still becomes pi:p and the comment text x
    // is absent.
    String out = run("<r><?p d?><!--x--></r>", noComments);
    assertTrue(out, out.contains("<pi:p>d</pi:p>") && !out.contains(">x<"));

    // text keeps its place before comments and processing instructions
    assertEquals("<c>one <!--c--> two<?pi d?> three</c>", run("<c>one <!--c-->  two<?pi d?> three</c>", new NormalizeSpace()));
    // The processing instruction stays between the two word elements that it separates.
    assertEquals("<p xmlns:lorsatia=\"" + NS + "\"><lorsatia:word>one</lorsatia:word><?x y?><lorsatia:word>two</lorsatia:word></p>",
        run("<p>one<?x y?>two</p>", new WordInfilter()));

    // text between word elements is kept
    out = run(doc("", v1("word", "unchanged", "A", null) + "BARE" + v1("word", "unchanged", "B", null)), new OrphanedWordOutfilter());
    assertTrue(out, out.contains("</lorsatia:word>BARE<lorsatia:word"));
    // a token without a delta after an added one is neither added nor buffered as such
    out = run(doc("lorsatia:delta='WFmodify'", MODIFIED + ORPHAN + v1("word", "add", "x", null) + "<lorsatia:word>plain</lorsatia:word>"),
        new OrphanedWordOutfilter());
    // After the added x, the word without a delta comes out as written: it has no delta attribute
    // and is not wrapped in a change.
    assertTrue(out, out.endsWith("<lorsatia:word lorsatia:delta=\"add\">x</lorsatia:word><lorsatia:word>plain</lorsatia:word></p>"));
    // a changed token or space with an empty half keeps the text of the other half
    out = run(doc("lorsatia:delta='WFmodify'", MODIFIED + ORPHAN + MODIFIED + v1("word", "WFmodify", "", "x")
        + v1("word", "unchanged", "U", null) + v1("space", "WFmodify", "", " ") + v1("space", "WFmodify", " ", "") + MODIFIED),
        new OrphanedWordOutfilter());
    // These three checks match the empty halves in turn: an empty old with new x, an empty old
    // with a new space, and an old space with an empty new; an empty half serializes as a
    // self-closing element.
    assertTrue(out, out.contains("<lorsatia:PCDATAold/><lorsatia:PCDATAnew>x</lorsatia:PCDATAnew>"));
    assertTrue(out, out.contains("<lorsatia:PCDATAold/><lorsatia:PCDATAnew> </lorsatia:PCDATAnew>"));
    assertTrue(out, out.contains("<lorsatia:PCDATAold> </lorsatia:PCDATAold><lorsatia:PCDATAnew/>"));

    // a word whose text comes in several chunks keeps all of it
    out = run(doc("lorsatia:deltaV2='A=B'", v2("word", "a&amp;b", null)), new WordOutfilter());
    assertTrue(out, out.contains("a&amp;b"));
    String space = v1("space", "unchanged", " ", null);
    // U&V sits between three changed words before it and three after it, so it is merged, and both
    // of its halves keep the full escaped text, as does the changed a&x/b&y word.
    out = run(doc("lorsatia:delta='WFmodify'", MODIFIED + MODIFIED + MODIFIED + v1("word", "unchanged", "U&amp;V", null) + space
        + v1("word", "WFmodify", "a&amp;x", "b&amp;y") + space + MODIFIED + MODIFIED), new OrphanedWordOutfilter());
    assertTrue(out, out.contains("<lorsatia:PCDATAold>U&amp;V</lorsatia:PCDATAold><lorsatia:PCDATAnew>U&amp;V</lorsatia:PCDATAnew>"));
    assertTrue(out, out.contains("<lorsatia:PCDATAold>a&amp;x</lorsatia:PCDATAold><lorsatia:PCDATAnew>b&amp;y</lorsatia:PCDATAnew>"));
    // and counts as one word: one changed word on each side leaves the unchanged one alone
    out = run(doc("lorsatia:delta='WFmodify'", v1("word", "WFmodify", "a&amp;b&amp;c", "d") + space + ORPHAN + MODIFIED),
        new OrphanedWordOutfilter());
    assertTrue(out, out.contains("<lorsatia:word lorsatia:delta=\"unchanged\">U</lorsatia:word>"));

    // the error paths throw SAXExceptions with their cause
    try {
      // A changes-only content type is refused with a SAXException; the IllegalDeltaTypeException
      // is read back through getException.
      run(doc("lorsatia:content-type='changes-only'", ""), new WordOutfilter());
      fail("a changes-only delta is refused");
    } catch (SAXException e) {
      assertTrue(e.getException() instanceof IllegalDeltaTypeException);
    }
    try {
      // A value that does not parse is reported as a SAXException whose cause is a
      // NumberFormatException; the threshold setter below behaves the same way.
      new com.lorsatia.pipe.filters.dx2.wbw.OrphanedWordOutfilter().setorphanedLengthLimit("x");
      fail("not a number");
    } catch (SAXException e) {
      assertTrue(e.getCause() instanceof NumberFormatException);
    }
    try {
      new com.lorsatia.pipe.filters.dx2.wbw.OrphanedWordOutfilter().setorphanedThresholdPercentage("x");
      fail("not a number");
    } catch (SAXException e) {
      assertTrue(e.getCause() instanceof NumberFormatException);
    }

    // a plain filter pushed to without a parent takes its result
    StringWriter pushed = new StringWriter();
    // The XMLFilterImpl has no parent; once setResult is called, events pushed into the adapter
    // are written to the StreamResult, and endsWith allows for anything written before the
    // element.
    XMLPushFilterAdapter adapter = new XMLPushFilterAdapter(new XMLFilterImpl(), new DefaultHandler2());
    adapter.setResult(new StreamResult(pushed));
    adapter.startDocument();
    adapter.startElement("", "r", "r", new AttributesImpl());
    adapter.endElement("", "r", "r");
    adapter.endDocument();
    assertTrue(pushed.toString(), pushed.toString().endsWith("<r/>"));

    // an element ends with the URI it started with
    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setNamespaceAware(true);
    CleanHouse clean = new CleanHouse();
    // The filter is wired by hand instead of through Pipeline.run, so a bare DefaultHandler can
    // record each endElement URI.
    clean.setParent(spf.newSAXParser().getXMLReader());
    final StringBuilder ends = new StringBuilder();
    clean.setContentHandler(new DefaultHandler() {
      @Override
      public void endElement(String uri, String localName, String qName) {
        ends.append(uri).append(' ');
      }
    });
    clean.parse(new InputSource(new StringReader("<x:b xmlns:x='http://www.lorsatia.com/ns/other'/>")));
    // The element in the non-lorsatia namespace ends with the same URI it started with.
    assertEquals("http://www.lorsatia.com/ns/other ", ends.toString());
  }
}
