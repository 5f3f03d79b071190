package com.lorsatia.comparator;

import com.lorsatia.api.CodedException;
import com.lorsatia.api.ParserCore;
import com.lorsatia.pipe.XMLFilterImpl2;
import com.lorsatia.pipe.XMLPushFilterAdapter;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The pipelined comparator: each input runs through the input stages, the comparator
 * compares the two, and its delta runs through the output stages into the result.
 * A stage is a filter class (an XMLFilter, for output an XMLFilterImpl) or the URL of a stylesheet.
 */
public class NodeDiffEngine {

  private final ParserCore comparator = ParserCore.newInstance();
  private final List<Object> inputStages = new ArrayList<Object>();
  private final List<Object> outputStages = new ArrayList<Object>();

  public void setInputFilters(List<?> stages) {
    inputStages.clear();
    inputStages.addAll(stages);
  }

  public void setOutputFilters(List<?> stages) {
    outputStages.clear();
    outputStages.addAll(stages);
  }

  public void setFeature(String name, boolean value) throws CodedException {
    comparator.setFeature(name, value);
  }

  public void applyTokens(long[] tokens) throws CodedException {
    comparator.applyTokens(tokens);
  }

  public void compare(SAXSource first, SAXSource second, Result result) throws CodedException {
    try {
      SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance();
      Result target = result;
      for (int i = outputStages.size() - 1; i >= 0; i--) {
        Object stage = outputStages.get(i);
        SAXResult next;
        if (stage instanceof URL) {
          TransformerHandler handler = factory.newTransformerHandler(factory.newTemplates(new StreamSource(stage.toString())));
          handler.setResult(target);
          next = new SAXResult(handler);
          next.setLexicalHandler(handler);
        } else {
          XMLFilterImpl filter = (XMLFilterImpl) ((Class<?>) stage).newInstance();
          XMLPushFilterAdapter adapter = filter instanceof XMLFilterImpl2 ? new XMLPushFilterAdapter((XMLFilterImpl2) filter)
              : new XMLPushFilterAdapter(filter, filter instanceof LexicalHandler ? (LexicalHandler) filter : null);
          adapter.setResult(target);
          next = new SAXResult(adapter);
          next.setLexicalHandler(adapter);
        }
        target = next;
      }
      comparator.compare(input(first, factory), input(second, factory), target);
    } catch (CodedException e) {
      throw e;
    } catch (Exception e) {
      throw new CodedException(e.getMessage(), e);
    }
  }

  private SAXSource input(SAXSource source, SAXTransformerFactory factory) throws Exception {
    XMLReader reader = source.getXMLReader();
    if (reader == null) {
      SAXParserFactory parsers = SAXParserFactory.newInstance();
      parsers.setNamespaceAware(true);
      reader = parsers.newSAXParser().getXMLReader();
    }
    for (Object stage : inputStages) {
      XMLFilter filter = stage instanceof URL ? factory.newXMLFilter(factory.newTemplates(new StreamSource(stage.toString())))
          : (XMLFilter) ((Class<?>) stage).newInstance();
      filter.setParent(reader);
      reader = filter;
    }
    return new SAXSource(reader, source.getInputSource());
  }
}
