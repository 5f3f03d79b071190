package com.lorsatia.xdm;

import com.lorsatia.api.CodedException;
import com.lorsatia.transform.NodeInfoXmlReader;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.tree.tiny.TinyBuilder;

import org.xml.sax.InputSource;

/**
 * The pipelined comparator over Saxon trees: the delta is built as a tree of the processor.
 */
public class NodeDiffEngine extends com.lorsatia.comparator.NodeDiffEngine {

  private final Processor processor;

  public NodeDiffEngine(Processor processor) {
    this.processor = processor;
  }

  public XdmNode compare(XdmNode first, XdmNode second) throws CodedException {
    Configuration config = processor.getUnderlyingConfiguration();
    ReceivingContentHandler handler = new ReceivingContentHandler();
    // The builder takes the handler's pipeline configuration, so the tree belongs to the
    // processor's configuration.
    handler.setPipelineConfiguration(config.makePipelineConfiguration());
    TinyBuilder builder = new TinyBuilder(handler.getPipelineConfiguration());
    handler.setReceiver(builder);
    SAXResult result = new SAXResult(handler);
    // Without this, a SAXResult passes only ContentHandler events, and comments, CDATA and DTD
    // events are lost.
    result.setLexicalHandler(handler);
    compare(source(first, config), source(second, config), result);
    // Read only after compare has returned and the delta tree is complete.
    return processor.newDocumentBuilder().wrap(builder.getCurrentRoot());
  }

  private static SAXSource source(XdmNode node, Configuration config) {
    // Each tree's system id goes with it, so the comparison sees the document's location.
    return new SAXSource(new NodeInfoXmlReader(node.getUnderlyingNode(), config), new InputSource(node.getUnderlyingNode().getSystemId()));
  }
}
