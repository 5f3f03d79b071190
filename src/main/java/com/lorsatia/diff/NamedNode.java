package com.lorsatia.diff;

import java.util.Map;
import java.util.Set;

/**
  * Represents an XML node which has a name, such as an element or an attribute.
  */
public interface NamedNode extends DiffNode {
	/**
	* The name of this node.
	*/
	public String getName();
	public String getNodePath();

	/**
	* The namespace of this node.
	*/
	public String getNamespace();

	/**
	* The local name (without prefix) of the node.
	*/
	public String getLocalName();

	/**
	* The character value of this node.
	*/
	public String getValue();

	/**
	* The type of the node as a String.
	*/
	public String getType();

	/**
	* Return the children of this node as a set.
	*/
	public Set<NamedNode> getChildren();

	/**
	* Return the children of this node, as a map from the name of the child
	* to the child.
	*/
	public Map<String,NamedNode> getChildMap();
}
