/*
 * Runs a NodeDiffEngine with one NormalizeSpace input filter and a PrintTraceListener, and
 * captures what the listener prints to System.err. Once compare ends in a CodedException, it
 * checks the shape of that output.
 */
package com.lorsatia.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.xml.sax.InputSource;

import com.lorsatia.api.CodedException;
import com.lorsatia.comparator.NodeDiffEngine;
import com.lorsatia.pipe.filters.NormalizeSpace;

public class PrintTraceListenerTest {

  private static SAXSource source(String xml, String systemId) {
    InputSource input = new InputSource(new StringReader(xml));
    input.setSystemId(systemId);
    return new SAXSource(input);
  }

  @Test
  public void theEngineTracesEachStageAndPassUpToTheLicenceRefusal() throws Exception {
    NodeDiffEngine engine = new NodeDiffEngine();
    engine.setInputFilters(Collections.singletonList(NormalizeSpace.class));
    PrintStream err = System.err;
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    // Autoflush pushes each printed line into the buffer. The finally block restores the old
    // System.err whether compare throws or not.
    System.setErr(new PrintStream(trace, true));
    try {
      engine.addListener(new PrintTraceListener());
      engine.compare(source("<a/>", "first"), source("<b/>", "second"), new StreamResult(new StringWriter()));
      fail();
    } catch (CodedException e) {
      // the licence refusal
    } finally {
      System.setErr(err);
    }
    // Splitting on an optional carriage return accepts both Unix and Windows line ends.
    String[] lines = trace.toString().split("\\r?\\n");
    assertEquals(4, lines.length);
    String stage = NormalizeSpace.class.getName();
    // The first two lines are the filter class name joined directly to 1 or 2 and the source's
    // system id.
    assertTrue(lines[0], lines[0].startsWith(stage + "1first"));
    assertTrue(lines[1], lines[1].startsWith(stage + "2second"));
    // Pattern.quote keeps the dots in the class name from matching any character.
    assertTrue(lines[2], lines[2].matches(Pattern.quote(stage) + "\\d+"));
    assertTrue(lines[3], lines[3].matches("\\d+"));
  }
}
