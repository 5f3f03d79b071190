/*
 * Checks that two ways of diffing Saxon trees end in an XPathException whose cause chain holds a
 * NoResultException: TreeDiffer.diffDocuments, and diffDocumentsWithUrl with a pipeline definition
 * read from a file URL.
 */
package com.lorsatia.saxon.bridge;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorsatia.api.NoResultException;

public class TreeDifferTest {

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  private final Configuration config = new Configuration();
  /**
   * The parsed documents and the XPath context both come from this one Configuration.
   */
  private final XPathContext context = new Controller(config).newXPathContext();

  private NodeInfo document(String xml) throws XPathException {
    return config.buildDocument(new StreamSource(new StringReader(xml)));
  }

  /**
   * Walks getCause from the exception itself until null. When no NoResultException is found, fail
   * reports the whole exception text.
   */
  private static void assertRefused(XPathException e) {
    for (Throwable cause = e; cause != null; cause = cause.getCause()) {
      if (cause instanceof NoResultException) {
        return;
      }
    }
    fail(e.toString());
  }

  @Test
  public void bothEnginesComeToTheLicenceRefusal() throws Exception {
    try {
      TreeDiffer.diffDocuments(context, document("<a/>"), document("<b/>"));
      // fail throws AssertionError, which the XPathException catch doesn't trap, so a call that
      // returns normally fails the test.
      fail();
    } catch (XPathException e) {
      assertRefused(e);
    }
    File definition = folder.newFile("diff.pipeline");
    FileWriter writer = new FileWriter(definition);
    writer.write("<pipeline><input class='com.lorsatia.pipe.filters.NormalizeSpace'/></pipeline>");
    // Closing flushes the definition to disk before diffDocumentsWithUrl reads it through its URL.
    writer.close();
    try {
      TreeDiffer.diffDocumentsWithUrl(context, document("<a/>"), document("<b/>"), definition.toURI().toURL());
      fail();
    } catch (XPathException e) {
      assertRefused(e);
    }
  }
}
