package com.dallator.edf.diffmodule.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.diffmodule.compare.filter.AppletDiffPreprocessingFilter;
import com.dallator.edf.diffmodule.compare.filter.DiffIndexValidationPreProcessingFilter;
import com.dallator.edf.diffmodule.compare.filter.TableDiffPreprocessingFilter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DiffToolkitTest {

  private static Document parse(String body) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(
        "<html xmlns:rodiff='" + DiffHelper.RODIFF_NS + "'><body>" + body + "</body></html>")));
  }

  /** The content of the body, as text. */
  private static String body(Document document) throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    transformer.setOutputProperty(OutputKeys.INDENT, "no");
    StringWriter out = new StringWriter();
    transformer.transform(new DOMSource(document.getElementsByTagName("body").item(0)), new StreamResult(out));
    return out.toString().replaceAll("^<body[^>]*>|</body>$|<body[^>]*/>", "").replaceAll(" xmlns:rodiff=\"[^\"]*\"", "");
  }

  private static DiffToolkit toolkit(Document document) {
    XMLEditorKit kit = new XMLEditorKit(document);
    kit.setComponent(new JXMLComponent());
    return new DiffToolkit(kit);
  }

  /** Fires an action as the editor would: installed, and only when enabled. */
  private static boolean fire(DefaultXMLAction action) {
    action.install();
    boolean enabled = action.isEnabled();
    if (enabled) {
      action.actionPerformed(null);
    }
    action.uninstall();
    return enabled;
  }

  private static void next(DiffToolkit toolkit, boolean forward) {
    fire(forward ? new DiffToolkit.GotoNextDiffAction("next", true, toolkit, "next")
        : new DiffToolkit.GotoPrevDiffAction("previous", true, toolkit, "previous"));
  }

  private static void resolve(DiffToolkit toolkit, boolean accept) {
    fire(accept ? new DiffToolkit.AcceptDiffAction("accept", true, toolkit, "accept")
        : new DiffToolkit.RejectDiffAction("reject", true, toolkit, "reject"));
  }

  @Test
  public void resolvingAChangeKeepsOrDropsItsContent() throws Exception {
    String changes = "<p>a<ins>new</ins>b</p><p rodiff:delete='true'>gone</p>";
    Document document = parse(changes);
    DiffToolkit toolkit = toolkit(document);
    next(toolkit, true);
    resolve(toolkit, true);
    assertEquals("<p>anewb</p><p rodiff:delete=\"true\" rodiff:index=\"2\">gone</p>", body(document));
    next(toolkit, true);
    resolve(toolkit, true);
    assertEquals("<p>anewb</p>", body(document));

    document = parse(changes);
    toolkit = toolkit(document);
    next(toolkit, true);
    resolve(toolkit, false);
    assertTrue(body(document), body(document).startsWith("<p>ab</p>"));
  }

  @Test
  public void aSelectionResolvesTheChangesBetweenItsEnds() throws Exception {
    Document document = parse("<p>one</p><p>two</p><p rodiff:insert='true'>new</p>");
    DiffToolkit toolkit = toolkit(document);
    Node body = document.getElementsByTagName("body").item(0);
    toolkit.getEditorKit().getCaret().setDot(body, 0);
    toolkit.getEditorKit().getCaret().moveDot(body, 1);
    resolve(toolkit, false);
    assertEquals("<p>one</p><p>two</p><p rodiff:index=\"1\" rodiff:insert=\"true\">new</p>", body(document));
    toolkit.getEditorKit().getCaret().setDot(body, 3);
    toolkit.getEditorKit().getCaret().moveDot(body, 1);
    resolve(toolkit, false);
    assertEquals("<p>one</p><p>two</p>", body(document));
  }

  @Test
  public void acceptOrRejectAllLeavesNoDiffMarkup() throws Exception {
    String changes = "<p title='b' rodiff:old-attributes='title=\"a\"' rodiff:new-attributes='title=\"b\"'>x<del>y</del>"
        + "<!--insert1 note--></p><p rodiff:insert='true'>z</p>";
    Document document = parse(changes);
    fire(new DiffToolkit.AcceptAllDiffAction("all", true, toolkit(document), "accept all"));
    assertEquals("<p title=\"b\">x<!--note--></p><p>z</p>", body(document));
    document = parse(changes);
    fire(new DiffToolkit.RejectAllDiffAction("all", true, toolkit(document), "reject all"));
    // the preprocessing accepts changes of comments at once
    assertEquals("<p title=\"a\">xy<!--note--></p>", body(document));
  }

  @Test
  public void nextAndPreviousVisitTheChangesInOrder() throws Exception {
    Document document = parse("<p><ins>1</ins></p><p><del>2</del><ins>3</ins></p>");
    DiffToolkit toolkit = toolkit(document);
    DiffManager manager = toolkit.getDiffManager();
    List<String> seen = new ArrayList<String>();
    for (int i = 0; i < 4; i++) {
      next(toolkit, true);
      seen.add(manager.getLastSelectedDiff().getTextContent());
    }
    next(toolkit, false);
    next(toolkit, false);
    next(toolkit, false);
    seen.add(manager.getLastSelectedDiff().getTextContent());
    assertEquals("[1, 2, 3, 3, 1]", seen.toString());
  }

  @Test
  public void groupedChangesResolveTogether() throws Exception {
    Document document = parse("<applet code='a'><param name='p' value='2' rodiff:old-attributes='value=\"1\"'"
        + " rodiff:new-attributes='value=\"2\"'/></applet><p><ins>x</ins></p>");
    DiffToolkit toolkit = toolkit(document);
    String prepared = body(document);
    assertTrue(prepared, prepared.contains("<applet code=\"a\" rodiff:delete=\"true\" rodiff:group="));
    next(toolkit, true);
    resolve(toolkit, true);
    assertEquals("<applet code=\"a\"><param name=\"p\" value=\"2\"/></applet><p><ins rodiff:index=\"3\">x</ins></p>",
        body(document));

    document = parse("<table><tr><td rowspan='2'>a</td></tr><tr rodiff:delete='true'><td>b</td></tr></table>");
    toolkit = toolkit(document);
    next(toolkit, true);
    resolve(toolkit, true);
    assertEquals("<table><tr rodiff:index=\"3\" rodiff:insert=\"true\"><td rowspan=\"2\">a</td></tr></table>",
        body(document));

    // a change whose element is gone is represented by its group's leader
    Element cell = (Element) document.getElementsByTagName("td").item(0);
    DiffType gone = DiffType.createDiffType(DiffType.DELETE, null);
    DiffType leader = DiffType.createDiffType(DiffType.INSERT, cell);
    gone.addGroupMember(cell, leader);
    assertSame(leader, gone.validateGroupLeader(document.getDocumentElement()));
  }

  @Test
  public void tagSplitterCutsAtTheSeparatorsTags() throws Exception {
    // the text fills the parser's first buffer up to the '>' of its end tag
    String text = new String(new char[2045]).replace('\0', 'x');
    assertEquals("[<a><b>, " + text + "</b>, <c>y</c><b>, z</b>, </a>]",
        new XmlTagSplitter().split("<a><b>" + text + "</b><c>y</c><b>z</b></a>", "b").toString());
  }

  @Test
  public void displayModeFiresAndSwitchesTheRules() throws Exception {
    DiffToolkit toolkit = toolkit(parse("<ins>x</ins>"));
    final List<Object> events = new ArrayList<Object>();
    toolkit.addPropertyChangeListener(DiffToolkit.CHANGES_DISPLAY_MODE_PROPERTY_NAME, new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event) {
        events.add(event.getNewValue());
      }
    });
    fire(new DiffToolkit.ShowChangesAction("show", toolkit, "show deletions", DiffToolkit.SHOW_CHANGES_DELETIONS));
    assertEquals("[2]", events.toString());
    assertTrue(toolkit.deletionsBubbleRules.isEnabled() && toolkit.insertionsInlineRules.isEnabled());
    assertFalse(toolkit.deletionsInlineRules.isEnabled() || toolkit.insertionsBubbleRules.isEnabled());
  }

  @Test
  public void aDocumentWithoutChangesIsNoDiffDocument() throws Exception {
    DiffToolkit toolkit = toolkit(parse("<p>same<!--unchanged1 note--></p>"));
    assertFalse(toolkit.getDiffManager().isDiffDocument());
    assertFalse(fire(new DiffToolkit.AcceptAllDiffAction("all", true, toolkit, "accept all")));
    assertFalse(fire(new DiffToolkit.GotoNextDiffAction("next", true, toolkit, "next")));
  }

  @Test
  public void preprocessingFilters() throws Exception {
    // a changed part inside a complex element: the old copy deleted, the new one inserted, one group
    Document document = parse("<object><ins rodiff:index='4'>x</ins></object>");
    new AppletDiffPreprocessingFilter(null).process(document, null);
    String objects = body(document);
    assertEquals("<object rodiff:delete=\"true\" rodiff:group=\"4\" rodiff:index=\"4\"/>"
        + "<object rodiff:group=\"4\" rodiff:index=\"5\" rodiff:insert=\"true\">x</object>", objects);

    // rows tied by a rowspan: the old rows deleted, the new ones inserted; a deleted last row is fine
    document = parse("<table><tr><td rowspan='2'>a</td></tr><tr rodiff:delete='true'><td>b</td></tr></table>");
    new TableDiffPreprocessingFilter().process(document, null);
    assertEquals("<table><tr rodiff:delete=\"true\" rodiff:group=\"-1\"><td rowspan=\"2\">a</td></tr>"
        + "<tr rodiff:delete=\"true\" rodiff:group=\"-1\"><td>b</td></tr>"
        + "<tr rodiff:group=\"0\" rodiff:insert=\"true\"><td rowspan=\"2\">a</td></tr></table>", body(document));
    document = parse("<table><tr rodiff:delete='true'><td rowspan='2'>a</td></tr><tr rodiff:delete='true'><td>b</td></tr></table>");
    new TableDiffPreprocessingFilter().process(document, null);
    assertEquals("<table><tr rodiff:delete=\"true\" rodiff:group=\"-1\"><td rowspan=\"2\">a</td></tr>"
        + "<tr rodiff:delete=\"true\" rodiff:group=\"-1\"><td>b</td></tr></table>", body(document));
    // a header's rows are its own group, processed once
    document = parse("<table><thead><tr><td rowspan='2'>a</td></tr><tr rodiff:delete='true'><td>b</td></tr></thead></table>");
    new TableDiffPreprocessingFilter().process(document, null);
    assertEquals("<table><thead><tr rodiff:delete=\"true\" rodiff:group=\"-1\"><td rowspan=\"2\">a</td></tr>"
        + "<tr rodiff:delete=\"true\" rodiff:group=\"-1\"><td>b</td></tr>"
        + "<tr rodiff:group=\"0\" rodiff:insert=\"true\"><td rowspan=\"2\">a</td></tr></thead></table>", body(document));

    // titles without an index share one group
    document = parse("<title rodiff:insert='true'>a</title><title rodiff:insert='true'>b</title><title rodiff:delete='true'>c</title>");
    new DiffIndexValidationPreProcessingFilter().process(document, null);
    assertEquals("<title rodiff:group=\"2\" rodiff:index=\"1\" rodiff:insert=\"true\">a</title>"
        + "<title rodiff:group=\"2\" rodiff:index=\"2\" rodiff:insert=\"true\">b</title>"
        + "<title rodiff:delete=\"true\" rodiff:group=\"2\" rodiff:index=\"3\">c</title>", body(document));

    // with the marker removed, an unchanged instruction is itself again, one with no data is gone
    document = parse("<p><?unchanged5?><?unchanged6 x y?></p>");
    new DiffIndexValidationPreProcessingFilter(new ArrayList<Object>(), DiffIndexValidationPreProcessingFilter.removeMarker)
        .process(document, null);
    assertEquals("<p><?x y?></p>", body(document));

    // the indexes follow document order
    document = parse("<ins rodiff:index='9'>a</ins><!--delete7 b--><del>c</del>");
    new DiffIndexValidationPreProcessingFilter().process(document, null);
    assertEquals("<ins rodiff:index=\"1\">a</ins><!--delete2 b--><del rodiff:index=\"3\">c</del>", body(document));
  }

  @Test
  public void releasedActionsLeaveNoCaretListener() throws Exception {
    Document document = parse("<ins>x</ins>");
    XMLEditorKit kit = new XMLEditorKit(document);
    DiffToolkit toolkit = new DiffToolkit(kit);
    int before = kit.getCaret().getCaretListenerCount();
    fire(new DiffToolkit.AcceptDiffAction("accept", true, toolkit, "accept"));
    assertEquals(before, kit.getCaret().getCaretListenerCount());
  }
}
