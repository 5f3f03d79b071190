/*
 * Builds fixture XML strings and runs SAX filter chains over them, returning the serialized result
 * as a string. run chains the filters onto a namespace-aware parser and feeds the last one into an
 * identity TransformerHandler.
 */
package com.lorsatia.pipe.filters;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * Runs filters as pipeline stages: a namespace-aware parser, the filters in order, a serializer.
 */
public final class Pipeline {

  public static final String NS = "http://www.lorsatia.com/ns/well-formed-delta-v1";

  public static String run(String xml, XMLFilter... filters) throws Exception {
    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setNamespaceAware(true);
    XMLReader reader = spf.newSAXParser().getXMLReader();
    // Each filter takes the previous reader as its parent, so the first filter sees the parser's
    // events first and the last filter is the one that is parsed.
    for (XMLFilter filter : filters) {
      filter.setParent(reader);
      reader = filter;
    }
    TransformerHandler out = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
    // Without an XML declaration, tests can compare the output directly with assertEquals.
    out.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter result = new StringWriter();
    out.setResult(new StreamResult(result));
    reader.setContentHandler(out);
    try {
      // Registering the serializer as lexical handler passes comments, DTD and entity events
      // through; a stage that does not recognize the property simply loses them.
      reader.setProperty("http://xml.org/sax/properties/lexical-handler", out);
    } catch (org.xml.sax.SAXNotRecognizedException e) {
      // a stage without lexical events
    }
    reader.parse(new InputSource(new StringReader(xml)));
    return result.toString();
  }

  /** A v1 token: unchanged, added or deleted with its text, or modified. */
  public static String v1(String name, String delta, String oldText, String newText) {
    String tag = "lorsatia:" + name;
    // Tokens that are not modified put oldText as content and ignore newText; for example,
    // v1("word", "add", "red", null) gives an add word containing red.
    if (!delta.equals("WFmodify")) {
      return "<" + tag + " lorsatia:delta='" + delta + "'>" + oldText + "</" + tag + ">";
    }
    return "<" + tag + " lorsatia:delta='WFmodify'><lorsatia:PCDATAmodify><lorsatia:PCDATAold>" + oldText
        + "</lorsatia:PCDATAold><lorsatia:PCDATAnew>" + newText + "</lorsatia:PCDATAnew></lorsatia:PCDATAmodify></" + tag + ">";
  }

  /** A v2 token: unchanged, or with A and B text. */
  public static String v2(String name, String a, String b) {
    String tag = "lorsatia:" + name;
    // A null b marks an unchanged token, with a as its text.
    if (b == null) {
      return "<" + tag + " lorsatia:deltaV2='A=B'>" + a + "</" + tag + ">";
    }
    return "<" + tag + " lorsatia:deltaV2='A!=B'><lorsatia:text lorsatia:deltaV2='A'>" + a
        + "</lorsatia:text><lorsatia:text lorsatia:deltaV2='B'>" + b + "</lorsatia:text></" + tag + ">";
  }

  public static String doc(String attrs, String content) {
    // attrs is inserted as written after the namespace declaration; an empty string leaves only a
    // trailing space.
    return "<p xmlns:lorsatia='" + NS + "' " + attrs + ">" + content + "</p>";
  }
}
