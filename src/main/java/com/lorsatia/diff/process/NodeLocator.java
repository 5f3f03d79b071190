package com.lorsatia.diff.process;

import com.lorsatia.diff.DiffNode;
import com.lorsatia.diff.DocumentHandle;
import com.lorsatia.diff.NamedNode;
import com.lorsatia.diff.ElementNode;
import com.lorsatia.diff.TextNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An element of a loaded document: its name token, its attributes and its content,
 * the elements and texts inside it in document order.
 */
public class NodeLocator extends SymbolLocator implements ElementNode {
  private final NodeLocator parent;
  private final int depth;
  private final List<DiffNode> items = new ArrayList<DiffNode>();
  private final Map<String, NamedNode> attributes = new LinkedHashMap<String, NamedNode>();
  /** Whitespace-only text that the options leave out of the comparison, by the item it stands before. */
  private final Map<Integer, String> spaces = new HashMap<Integer, String>();
  private int startIndex = -1;
  private int endIndex = -1;
  private boolean expanded;

  /**
   * A new element appends itself to its parent's items, so elements must be created in document
   * order.
   */
  NodeLocator(SymbolTable source, int index, NodeLocator parent) {
    this.source = source;
    this.index = index;
    this.parent = parent;
    this.depth = parent == null ? 0 : parent.depth + 1;
    if (parent != null) {
      parent.items.add(this);
    }
  }

  void addAttribute(RangeLocator attribute) {
    // A second attribute with the same key replaces the first but keeps the first's position.
    attributes.put(attribute.getValue(), attribute);
  }

  void addItem(DiffNode item) {
    items.add(item);
  }

  void addSpace(String text) {
    // Whitespace is keyed by the position the next item will take, and runs before the same item
    // are joined. For example, with 2 items, " " then "\n" store " \n" at position 2. If no item
    // follows, that position is the trailing space.
    spaces.put(items.size(), getSpace(items.size()) + text);
  }

  /** The whitespace-only text left out of the comparison before the item at this position, or at the end. */
  public String getSpace(int position) {
    String text = spaces.get(position);
    return text == null ? "" : text;
  }

  /** The text of one of the texts inside this element as the document has it. */
  public String getText(TextNode text) {
    return source.getText(((SymbolLocator) text).getIndex());
  }

  /** The namespace URI and the local name of an attribute of this element. */
  public String[] getAttributeName(NamedNode attribute) {
    return source.splitName(attribute.getValue());
  }

  public String getName() {
    return source.splitName(getValue())[1];
  }

  public String getNodePath() {
    // Names only, without positions, so siblings with the same name share a path such as "/a/b".
    return (parent == null ? "" : parent.getNodePath()) + "/" + getName();
  }

  public String getNamespace() {
    return source.splitName(getValue())[0];
  }

  /** The name as the loader gives it. */
  public String getValue() {
    return source.getContext().symbols.get(source.getStart(index));
  }

  public String getType() {
    return getValue();
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getEndIndex() {
    return endIndex;
  }

  /**
   * Numbers this element and the elements inside it in document order.
   * @return the next number
   */
  public int number(int first) {
    // Numbering is pre-order, and endIndex is the last number inside this element. For example, a
    // root with two leaf children numbered from 0 gives 0..2 for the root and 1 and 2 for the
    // children, and returns 3.
    startIndex = first;
    int next = first + 1;
    for (ElementNode child : getChildren()) {
      next = ((NodeLocator) child).number(next);
    }
    endIndex = next - 1;
    return next;
  }

  public boolean hasAttribute(String name) {
    return attributes.containsKey(name);
  }

  public boolean hasAttribute(String namespace, String name) {
    // This finds the attribute only if its key is the namespace and the name written together.
    return attributes.containsKey(namespace + name);
  }

  public boolean isEmpty() {
    return items.isEmpty();
  }

  public boolean setExpanded(boolean expandedState) {
    boolean was = expanded;
    expanded = expandedState;
    return was;
  }

  public int getDepth() {
    return depth;
  }

  public List<ElementNode> getChildren() {
    // A new list on each call, with the texts left out.
    List<ElementNode> children = new ArrayList<ElementNode>();
    for (DiffNode item : items) {
      if (item instanceof ElementNode) {
        children.add((ElementNode) item);
      }
    }
    return children;
  }

  public List<ElementNode> getDescendants(boolean fill) {
    List<ElementNode> descendants = new ArrayList<ElementNode>();
    // With fill, this element comes first, followed by its descendants in pre-order.
    if (fill) {
      descendants.add(this);
    }
    for (ElementNode child : getChildren()) {
      descendants.addAll(child.getDescendants(true));
    }
    return descendants;
  }

  public List<DiffNode> getElements() {
    // The live list: changes to it change this element.
    return items;
  }

  /**
   * @param forceState whether to give a copy that may be changed
   */
  public List<DiffNode> getElements(boolean forceState) {
    return forceState ? new ArrayList<DiffNode>(items) : items;
  }

  public List<TextNode> getGroups() {
    List<TextNode> texts = new ArrayList<TextNode>();
    for (DiffNode item : items) {
      if (item instanceof TextNode) {
        texts.add((TextNode) item);
      }
    }
    return texts;
  }

  public NamedNode getAttribute(String value) {
    return attributes.get(value);
  }

  public Set<NamedNode> getAttributes() {
    return toAttributeSet(attributes);
  }

  public Map<String, NamedNode> getAttributeMap() {
    return attributes;
  }

  public Set<NamedNode> toAttributeSet(Map<String, NamedNode> attribs) {
    return new HashSet<NamedNode>(attribs.values());
  }

  public Map<String, NamedNode> toAttributeMap(Set<NamedNode> attribs) {
    Map<String, NamedNode> map = new LinkedHashMap<String, NamedNode>();
    for (NamedNode attribute : attribs) {
      map.put(attribute.getValue(), attribute);
    }
    return map;
  }

  /**
   * @return the position of the attribute among this element's attributes, or -1
   */
  public int compareAttribute(String namespace, String name) {
    // The position in insertion order, or -1 if absent. A list is built on each call.
    return new ArrayList<String>(attributes.keySet()).indexOf(namespace + name);
  }

  public void clearChildren() {
    // Texts go too, but the whitespace that was left out is kept.
    items.clear();
  }

  public void reset() {
    // Undoes the numbering, so isValid() is false until number() runs again.
    startIndex = -1;
    endIndex = -1;
    expanded = false;
  }

  public DocumentHandle getSchema() {
    return (DocumentHandle) source;
  }

  public boolean isRoot() {
    return parent == null;
  }

  /**
   * The parent as a named node: equal for parents of the same name.
   */
  public NamedNode getParent() {
    if (parent == null) {
      return null;
    }
    // A new node on each call, spanning just the parent's name token.
    int name = source.getStart(parent.index);
    return new RangeLocator(source, name, name);
  }

  public boolean isValid() {
    return startIndex >= 0;
  }

  public boolean isElement() {
    return true;
  }

  /** An element, which has attributes: the items that PairSetEquality pairs. */
  public boolean isAttribute() {
    return true;
  }

  public boolean isText() {
    return false;
  }

  public boolean sameAs(DiffNode other) {
    // Any element counts as the same kind of item.
    return other instanceof ElementNode;
  }

  public int compareTo(ElementNode other) {
    // Indexes are numbers from the numbering, or -1, so the subtraction cannot overflow.
    return startIndex - other.getStartIndex();
  }

  public String toString() {
    return getValue();
  }
}
