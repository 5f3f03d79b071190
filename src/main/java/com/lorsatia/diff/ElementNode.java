/*
 * Defines what an element in a diff tree offers: its identity and text, a start and end index, its
 * place among its parent, children and descendants, and attribute lookup by plain or namespaced
 * name.
 */
package com.lorsatia.diff;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extending Comparable obliges every implementation to order itself against other ElementNode
 * instances, so lists such as the result of getChildren can be sorted with standard library calls.
 */
public interface ElementNode extends DiffNode, Comparable<ElementNode> {
	
	public String getName();
	
	public String getNodePath();
	
	public String getNamespace();

	public String getValue();

	public String getType();

	public int getStartIndex();

	public int getEndIndex();
	
	public boolean hasAttribute(String name);
	
	public boolean hasAttribute(String namespace, String name);
	
	public boolean isEmpty();

	public boolean setExpanded(boolean expandedState);

	public int getDepth();

	public List<ElementNode> getChildren();

	public List<ElementNode> getDescendants(boolean fill);

	public List<DiffNode> getElements();

	public List<DiffNode> getElements(boolean forceState);

	public List<TextNode> getGroups();

	public NamedNode getAttribute(String value);

	public Set<NamedNode> getAttributes();

	public Map<String, NamedNode> getAttributeMap();

	public Set<NamedNode> toAttributeSet(Map<String, NamedNode> attribs);

	public Map<String, NamedNode> toAttributeMap(Set<NamedNode> attribs);

	public int compareAttribute(String namespace, String name);

	public void clearChildren();

	public void reset();
	
	public DocumentHandle getSchema();
	
	public boolean isRoot();
	
	public NamedNode getParent();
	
	public boolean isValid();

}
