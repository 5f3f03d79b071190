/*
 * Gathers the differences that a tree comparison reports through the Emitter callbacks into a tree
 * of entries, then writes that tree as SAX events into a Result. While collecting, pairItems makes
 * a pending pair and startElement attaches it to the innermost open pair (or the top level) and
 * opens it, so leaf callbacks land inside it until endElement closes it. writeResult walks the
 * top-level entries: unchanged, added and deleted elements are copied whole, and pairs are rebuilt
 * with attribute and text changes marked. While writing, the scope map tracks which prefixes are
 * bound, so a namespace is declared only where its prefix is not bound to it already.
 */
package com.lorsatia.diff.process;

import com.lorsatia.api.CodedException;
import com.lorsatia.api.DeltaErrorHandler;
import com.lorsatia.diff.DeltaComparator;
import com.lorsatia.diff.DiffContext;
import com.lorsatia.diff.DiffNode;
import com.lorsatia.diff.Emitter;
import com.lorsatia.diff.NamedNode;
import com.lorsatia.diff.ElementNode;
import com.lorsatia.diff.TextNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Collects the differences that the comparison reports and writes them as a well-formed
 * delta: the document with every element marked lorsatia:delta="unchanged", "add", "delete"
 * or "WFmodify", changed text as lorsatia:PCDATAmodify with lorsatia:PCDATAold and
 * lorsatia:PCDATAnew, and changed attributes listed in a lorsatia:attributes child.
 */
public class Aligner implements Emitter {

  /**
   * Always written with PREFIX, which writeResult binds once at the document start.
   */
  public static final String DELTA_NS = "http://www.lorsatia.com/ns/well-formed-delta-v1";
  private static final String PREFIX = "lorsatia";
  /**
   * Changed attributes are written as elements, so an unnamespaced attribute needs some namespace,
   * and an xml: attribute cannot keep the reserved xml namespace; these two stand in for them.
   */
  private static final String ATTRIBUTE_NS = "http://www.lorsatia.com/ns/non-namespaced-attribute";
  private static final String XML_ATTRIBUTE_NS = "http://www.lorsatia.com/ns/xml-namespaced-attribute";

  /**
   * Kinds of Entry; write sends PAIR, and any kind not listed, to writePair.
   */
  private static final int PAIR = 0;
  private static final int SAME = 1;
  private static final int ADDED = 2;
  private static final int DELETED = 3;
  private static final int TEXT_SAME = 4;
  private static final int TEXT_CHANGED = 5;

  /**
   * One collected difference: left is the node from the first document and right the node from the
   * second, null for a side that lacks it; children are filled only for a PAIR.
   */
  private static final class Entry {
    final int kind;
    final DiffNode left;
    final DiffNode right;
    final List<Entry> children = new ArrayList<Entry>();

    Entry(int kind, DiffNode left, DiffNode right) {
      this.kind = kind;
      this.left = left;
      this.right = right;
    }
  }

  private final DiffContext session;
  /**
   * Indexed 0 for the first document and 1 for the second; only sides[1] is read, for its root, by
   * writeResult.
   */
  private final DeltaComparator[] sides = new DeltaComparator[2];
  /**
   * Top-level entries; open is the stack of pairs whose content is still being collected.
   */
  private final List<Entry> result = new ArrayList<Entry>();
  private final List<Entry> open = new ArrayList<Entry>();
  private final Properties outputProperties = new Properties();
  /** The namespace bound to each prefix declared so far and still in scope. */
  private final Map<String, String> scope = new HashMap<String, String>();
  /**
   * Set by pairItems and consumed by the next startElement, so the two must come in that order.
   */
  private Entry pending;
  /**
   * True once removeNode has been given the first root before anything was collected.
   */
  private boolean leftRemoved;
  private boolean compact;
  private boolean indenting;
  private String name;
  private ElementNode root;

  public Aligner(DiffContext session) {
    this.session = session;
  }

  /**
   * kIndex must be 0 or 1; any other index throws.
   */
  public void addChange(int kIndex, DeltaComparator d) {
    sides[kIndex] = d;
  }

  /** The sides are set: starts collecting the differences. */
  public void finish() {
    // Clears only what was collected; the sides and output properties stay.
    result.clear();
    open.clear();
    pending = null;
    leftRemoved = false;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  public void setIndenting(boolean indenting) {
    this.indenting = indenting;
  }

  /**
   * Appends to the children of the innermost open pair, or to result when none is open, so nesting
   * follows the startElement and endElement calls.
   */
  private void add(Entry entry) {
    (open.isEmpty() ? result : open.get(open.size() - 1).children).add(entry);
  }

  /** Two matching elements whose content differs; their content follows until endElement. */
  public void pairItems(DiffNode first, DiffNode second) {
    pending = new Entry(PAIR, first, second);
  }

  public void startElement(String elementName) {
    add(pending);
    open.add(pending);
    pending = null;
  }

  public void endElement(String elementName) {
    // With no pair open this throws IndexOutOfBoundsException.
    open.remove(open.size() - 1);
  }

  /** An element that stands unchanged, given from side kIndex. */
  public void replaceNode(int kIndex, ElementNode node) {
    // The node goes on its own side; write prefers the right one.
    add(kIndex == 0 ? new Entry(SAME, node, null) : new Entry(SAME, null, node));
  }

  /** An element only the second document has. */
  public void addNode(int kIndex, ElementNode node) {
    add(new Entry(ADDED, null, node));
  }

  /**
   * An element only the first document has. Removing the first root before any difference
   * says that the documents are equal.
   */
  public void removeNode(int kIndex, ElementNode node) {
    // Only a root removed while nothing is open or collected sets the flag; any other removal
    // becomes a DELETED entry.
    if (open.isEmpty() && result.isEmpty() && node.isRoot()) {
      leftRemoved = true;
    } else {
      add(new Entry(DELETED, node, null));
    }
  }

  /** An item that only side i has. */
  public void setItemAt(int i, DiffNode node) {
    // A text on one side only becomes TEXT_CHANGED with the other side null, which text() writes
    // as empty PCDATAold or PCDATAnew.
    if (node.isText()) {
      add(i == 0 ? new Entry(TEXT_CHANGED, node, null) : new Entry(TEXT_CHANGED, null, node));
    } else if (i == 0) {
      removeNode(i, (ElementNode) node);
    } else {
      addNode(i, (ElementNode) node);
    }
  }

  /** A text that stands unchanged. */
  public void addEdit(TextNode textNode) {
    add(new Entry(TEXT_SAME, null, textNode));
  }

  public void replaceEdit(TextNode oldText, TextNode newText) {
    add(new Entry(TEXT_CHANGED, oldText, newText));
  }

  /** Sets an output property of the delta document. */
  public void addProperty(String key, String val) {
    // Applied after INDENT in writeResult, so an "indent" key given here overrides setIndenting.
    outputProperties.setProperty(key, val);
  }

  public void writeResult(Result target, DeltaErrorHandler output) throws CodedException {
    try {
      ContentHandler handler;
      // For a SAXResult the events go straight to its handler; indenting and output properties
      // apply only when a serializer is built.
      if (target instanceof SAXResult) {
        handler = ((SAXResult) target).getHandler();
      } else {
        TransformerHandler serializer =
            ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        // Indents only when indenting is on and compact is off.
        serializer.getTransformer().setOutputProperty(OutputKeys.INDENT, indenting && !compact ? "yes" : "no");
        serializer.getTransformer().setOutputProperties(outputProperties);
        serializer.setResult(target);
        handler = serializer;
      }
      handler.startDocument();
      handler.startPrefixMapping(PREFIX, DELTA_NS);
      // Reset per call, then seeded with the delta prefix bound above so declare never declares it
      // again.
      scope.clear();
      scope.put(PREFIX, DELTA_NS);
      // Documents found equal: the second root is written whole as unchanged, so addChange must
      // have set side 1 first.
      if (leftRemoved && result.isEmpty()) {
        writeNode(handler, (NodeLocator) sides[1].getRoot(), "unchanged");
      }
      for (Entry entry : result) {
        write(handler, entry);
      }
      handler.endPrefixMapping(PREFIX);
      handler.endDocument();
    } catch (Exception e) {
      CodedException ce = new CodedException(e.getMessage(), e);
      output.report(ce);
      throw ce;
    }
  }

  private void write(ContentHandler handler, Entry entry) throws SAXException {
    switch (entry.kind) {
    case SAME:
      writeNode(handler, (NodeLocator) (entry.right != null ? entry.right : entry.left), "unchanged");
      break;
    case ADDED:
      writeNode(handler, (NodeLocator) entry.right, "add");
      break;
    case DELETED:
      writeNode(handler, (NodeLocator) entry.left, "delete");
      break;
    case TEXT_SAME:
      characters(handler, text(entry.right));
      break;
    case TEXT_CHANGED:
      startDelta(handler, "PCDATAmodify");
      deltaElement(handler, "PCDATAold", text(entry.left));
      deltaElement(handler, "PCDATAnew", text(entry.right));
      endDelta(handler, "PCDATAmodify");
      break;
    default:
      writePair(handler, entry);
    }
  }

  /**
   * Attributes are keyed by name and compared by value. Example: before a=1, b=2 and after a=3,
   * c=4 give a WFmodify and c add in the after order, then b delete.
   */
  private void writePair(ContentHandler handler, Entry entry) throws SAXException {
    NodeLocator left = (NodeLocator) entry.left;
    NodeLocator right = (NodeLocator) entry.right;
    Map<String, NamedNode> before = left.getAttributeMap();
    Map<String, NamedNode> after = right.getAttributeMap();
    Map<NamedNode, String> changes = new LinkedHashMap<NamedNode, String>();
    for (NamedNode attribute : after.values()) {
      NamedNode old = before.get(attribute.getValue());
      if (old == null) {
        changes.put(attribute, "add");
      } else if (!old.getType().equals(attribute.getType())) {
        changes.put(attribute, "WFmodify");
      }
    }
    for (NamedNode attribute : before.values()) {
      if (!after.containsKey(attribute.getValue())) {
        changes.put(attribute, "delete");
      }
    }
    // The element is marked WFmodify if any attribute changed or any child entry is other than
    // SAME or TEXT_SAME; a nested pair counts as a change.
    boolean modified = !changes.isEmpty();
    for (Entry child : entry.children) {
      modified |= child.kind != TEXT_SAME && child.kind != SAME;
    }
    List<String[]> prefixes = startElement(handler, right, modified ? "WFmodify" : "unchanged");
    if (!changes.isEmpty()) {
      startDelta(handler, "attributes");
      for (Map.Entry<NamedNode, String> change : changes.entrySet()) {
        // A deleted attribute's name is resolved through the left node that holds it; old is the
        // before attribute, read only for WFmodify.
        writeAttributeChange(handler, change.getValue().equals("delete") ? left : right, change.getKey(),
            change.getValue(), before.get(change.getKey().getValue()));
      }
      endDelta(handler, "attributes");
    }
    for (Entry child : entry.children) {
      // Whitespace left out of the comparison is written back before each child, taken from the
      // node that owns that child.
      NodeLocator owner = child.right != null ? right : left;
      characters(handler, owner.getSpace(owner.getElements().indexOf(child.right != null ? child.right : child.left)));
      write(handler, child);
    }
    // Whitespace after the last item of the second element.
    characters(handler, right.getSpace(right.getElements().size()));
    endElement(handler, right, prefixes);
  }

  private void writeAttributeChange(ContentHandler handler, NodeLocator owner, NamedNode attribute, String delta,
      NamedNode old) throws SAXException {
    String[] name = owner.getAttributeName(attribute);
    // Unnamespaced attributes map to ATTRIBUTE_NS, xml ones to XML_ATTRIBUTE_NS, and others keep
    // their own URI.
    String uri = name[0].length() == 0 ? ATTRIBUTE_NS
        : XMLConstants.XML_NS_URI.equals(name[0]) ? XML_ATTRIBUTE_NS : name[0];
    String prefix = prefixFor(uri);
    AttributesImpl atts = new AttributesImpl();
    atts.addAttribute(DELTA_NS, "delta", PREFIX + ":delta", "CDATA", delta);
    // Declared and undeclared around this one element without touching scope.
    handler.startPrefixMapping(prefix, uri);
    handler.startElement(uri, name[1], prefix + ":" + name[1], atts);
    // A modified value gives old and new in PCDATAmodify; an added or deleted one gives its value
    // as text.
    if (delta.equals("WFmodify")) {
      startDelta(handler, "PCDATAmodify");
      deltaElement(handler, "PCDATAold", old.getType());
      deltaElement(handler, "PCDATAnew", attribute.getType());
      endDelta(handler, "PCDATAmodify");
    } else {
      characters(handler, attribute.getType());
    }
    handler.endElement(uri, name[1], prefix + ":" + name[1]);
    handler.endPrefixMapping(prefix);
  }

  /** Writes an element and its content as the document has it, marked with the delta given. */
  private void writeNode(ContentHandler handler, NodeLocator node, String delta) throws SAXException {
    // Descendants are written with a null delta, so only this element carries the mark.
    List<String[]> prefixes = startElement(handler, node, delta);
    List<DiffNode> items = node.getElements();
    for (int i = 0; i < items.size(); i++) {
      characters(handler, node.getSpace(i));
      DiffNode item = items.get(i);
      if (item.isText()) {
        characters(handler, node.getText((TextNode) item));
      } else {
        writeNode(handler, (NodeLocator) item, null);
      }
    }
    characters(handler, node.getSpace(items.size()));
    endElement(handler, node, prefixes);
  }

  /**
   * Every prefix is declared through declare before handler.startElement, as SAX requires; the
   * returned list lets endElement undo them.
   */
  private List<String[]> startElement(ContentHandler handler, NodeLocator node, String delta) throws SAXException {
    List<String[]> prefixes = new ArrayList<String[]>();
    AttributesImpl atts = new AttributesImpl();
    for (NamedNode attribute : node.getAttributeMap().values()) {
      String[] name = node.getAttributeName(attribute);
      String qName = name[1];
      // An attribute with no namespace keeps its bare local name.
      if (name[0].length() > 0) {
        qName = declare(handler, name[0], prefixes) + ":" + name[1];
      }
      atts.addAttribute(name[0], name[1], qName, "CDATA", attribute.getType());
    }
    if (delta != null) {
      atts.addAttribute(DELTA_NS, "delta", PREFIX + ":delta", "CDATA", delta);
    }
    String uri = node.getNamespace();
    // No default namespace is ever declared, so an element without a namespace stays unprefixed
    // and in no namespace.
    String qName = uri.length() == 0 ? node.getName() : declare(handler, uri, prefixes) + ":" + node.getName();
    handler.startElement(uri, node.getName(), qName, atts);
    return prefixes;
  }

  private void endElement(ContentHandler handler, NodeLocator node, List<String[]> prefixes) throws SAXException {
    String uri = node.getNamespace();
    handler.endElement(uri, node.getName(), uri.length() == 0 ? node.getName() : prefixFor(uri) + ":" + node.getName());
    for (String[] prefix : prefixes) {
      handler.endPrefixMapping(prefix[0]);
      // A null saved binding means the prefix was unbound before and is dropped; otherwise the
      // earlier namespace is bound again.
      if (prefix[1] == null) {
        scope.remove(prefix[0]);
      } else {
        scope.put(prefix[0], prefix[1]);
      }
    }
  }

  /**
   * Declares the prefix of a namespace unless it is in scope already.
   * @param prefixes the prefixes declared on this element, each with the namespace it bound before
   */
  private String declare(ContentHandler handler, String uri, List<String[]> prefixes) throws SAXException {
    String prefix = prefixFor(uri);
    // The xml prefix is never declared. Example: with a bound to u1, an element in u2 whose prefix
    // is a declares it, saves [a, u1] and binds a to u2 until its end.
    if (!prefix.equals("xml") && !uri.equals(scope.get(prefix))) {
      handler.startPrefixMapping(prefix, uri);
      prefixes.add(new String[] {prefix, scope.put(prefix, uri)});
    }
    return prefix;
  }

  /**
   * The prefix of a namespace in the delta: the one the session's prefix map gives it,
   * where that is a name and not taken by the delta itself; the delta's own namespace keeps its prefix.
   */
  private String prefixFor(String uri) {
    if (XMLConstants.XML_NS_URI.equals(uri)) {
      return "xml";
    } else if (DELTA_NS.equals(uri)) {
      return PREFIX;
    }
    // A looked-up prefix is kept only if it is a name (letter or underscore, then word characters,
    // dots or hyphens), is not the delta's prefix and does not start with xml in any case.
    String prefix = session.getHandler().lookupValue(uri, 1);
    if (prefix != null && prefix.matches("[A-Za-z_][\\w.-]*") && !prefix.equals(PREFIX)
        && !prefix.toLowerCase().startsWith("xml")) {
      return prefix;
    }
    // Otherwise "ns" is put before it, so a lookup of "1a" gives "ns1a" and no lookup gives "ns".
    return "ns" + (prefix == null ? "" : prefix);
  }

  private static String text(DiffNode node) {
    // A missing side of a changed text is written as empty.
    if (node == null) {
      return "";
    }
    return ((SymbolLocator) node).source.getText(((SymbolLocator) node).getIndex());
  }

  private static void characters(ContentHandler handler, String text) throws SAXException {
    // An empty string sends no characters event.
    if (text.length() > 0) {
      handler.characters(text.toCharArray(), 0, text.length());
    }
  }

  private static void startDelta(ContentHandler handler, String localName) throws SAXException {
    // Delta elements carry no attributes and rely on the prefix bound at the document start.
    handler.startElement(DELTA_NS, localName, PREFIX + ":" + localName, new AttributesImpl());
  }

  private static void endDelta(ContentHandler handler, String localName) throws SAXException {
    handler.endElement(DELTA_NS, localName, PREFIX + ":" + localName);
  }

  private static void deltaElement(ContentHandler handler, String localName, String text) throws SAXException {
    startDelta(handler, localName);
    characters(handler, text);
    endDelta(handler, localName);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ElementNode getRoot() {
    return root;
  }

  public void setRoot(ElementNode node) {
    root = node;
  }

  /** Sets the output properties that the settings node lists. */
  public void setSettings(NamedNode settings) {
    // Each child of the settings node gives a key, and its type the value.
    for (Map.Entry<String, NamedNode> entry : settings.getChildMap().entrySet()) {
      addProperty(entry.getKey(), entry.getValue().getType());
    }
  }

  /** Forgets the sides and the differences. */
  public void clear() {
    // Unlike finish, also drops the sides; output properties stay.
    sides[0] = null;
    sides[1] = null;
    finish();
  }
}
