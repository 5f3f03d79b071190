package com.dallator.diff.filter;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import com.lorsatia.pipe.filters.Pipeline;

public class RodiffFiltersTest {

  @Test
  public void eachEventIsWrittenOnceAndBalanced() throws Exception {
    RodiffMarkupFilter markup = new RodiffMarkupFilter();
    // One markup filter serves two documents, so it must declare its prefixes again on the second
    // run.
    for (int i = 0; i < 2; i++) {
      // the same instance declares its prefixes again for the second document
      assertEquals("<p xmlns:rodiff=\"http://www.dallator.com/ns/diff/rodiff\"><?unchanged x y?></p>",
          Pipeline.run("<p><?x y?></p>", markup, new RodiffFilter()));
    }
    // Inside an ignore-element a del goes with its content and the container span is unwrapped; a
    // del outside is kept. The namespace declaration is removed before comparing.
    assertEquals("<r><div>ae</div><del>f</del></r>", Pipeline.run("<r xmlns:rodiff='http://www.dallator.com/ns/diff/rodiff'>"
        + "<div ignore-element='1'><span rodiff:container='true'>a</span><del>b<b>c</b>d</del>e</div><del>f</del></r>",
        new RodiffStripFilter()).replace(" xmlns:rodiff=\"http://www.dallator.com/ns/diff/rodiff\"", ""));
  }

  @Test
  public void serializerMarksInlineContainersAndKeepsTheOtherDeltas() throws Exception {
    String exchange = "<lorsatia:exchange><lorsatia:old>%s</lorsatia:old><lorsatia:new>%s</lorsatia:new></lorsatia:exchange>";
    String textExchange = "<span lorsatia:delta='add'>" + String.format(exchange, "a", "b") + "</span>";
    // In the first exchange an added wrapper holds only the old content, so old empties and new is
    // marked as a new container. The other two exchanges differ in more and stay unchanged.
    String delta = "<p xmlns:lorsatia='" + Pipeline.NS + "' lorsatia:delta='WFmodify'>"
        + String.format(exchange, "<u>Hello</u>", "<b lorsatia:delta='add'><u>Hello</u></b>")
        + String.format(exchange, "<i lorsatia:delta='delete'>x</i>", "<em lorsatia:delta='add'>y<i>x</i></em>")
        + String.format(exchange, "<u>Hi</u>", "<b lorsatia:delta='add'><u>Hi</u> there</b>") + textExchange + "</p>";
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    StringWriter out = new StringWriter();
    new LorsaTiaSerializer().writeDocument(factory.newDocumentBuilder().parse(new InputSource(new StringReader(delta))), out);
    // The expectation is put in the serializer's form: double quotes, an empty old element
    // collapsed, and no XML declaration.
    assertEquals(("<p xmlns:lorsatia='" + Pipeline.NS + "' lorsatia:delta='WFmodify'>"
        + String.format(exchange, "", "<b xmlns:rodiff='http://www.dallator.com/ns/diff/rodiff' rodiff:new-container='true'><u>Hello</u></b>")
        + String.format(exchange, "<i lorsatia:delta='delete'>x</i>", "<em lorsatia:delta='add'>y<i>x</i></em>")
        + String.format(exchange, "<u>Hi</u>", "<b lorsatia:delta='add'><u>Hi</u> there</b>") + textExchange + "</p>")
        .replace("<lorsatia:old></lorsatia:old>", "<lorsatia:old/>").replace('\'', '"'),
        out.toString().replaceFirst("<\\?xml[^>]*\\?>", ""));
  }
}
