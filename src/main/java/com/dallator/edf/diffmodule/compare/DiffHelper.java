package com.dallator.edf.diffmodule.compare;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * Reads and resolves the changes of a diff document: XHTML with ins/del elements, elements
 * marked with rodiff:insert, rodiff:delete, rodiff:new-container or rodiff:old-attributes and
 * rodiff:new-attributes, and comments, processing instructions and CDATA sections whose text
 * starts with insert&lt;N&gt;, delete&lt;N&gt; or unchanged&lt;N&gt;.
 */
public final class DiffHelper
{
	public static final String RODIFF_NS	= "http://www.dallator.com/ns/diff/rodiff";

	/**
	 * Markers are matched with startsWith, in the order insert, delete, unchanged.
	 */
	static final String INSERT	= "insert";
	static final String DELETE	= "delete";
	static final String FORMAT	= "format";
	static final String UNCHANGED	= "unchanged";

	private static final String[] DIFF_ATTRIBUTES	= {"delete", "insert", "new-container", "old-attributes", "new-attributes"};
	/**
	 * Besides the change markers, index and group are removed when a change is resolved, but they
	 * mark no change themselves.
	 */
	private static final String[] MARKUP_ATTRIBUTES	= {"delete", "insert", "new-container", "old-attributes", "new-attributes", "index", "group"};

	private DiffHelper()
	{
	}

	/**
	 * Walks the nodes below a root, the root first, in document order.
	 */
	public static class TreeWalker
	{
		private final Element root;
		private final List<Node[]> monitors	= new ArrayList<Node[]>();
		private Node current;
		private Node resume;
		private boolean started;

		public TreeWalker(Element root)
		{
			this.root	= root;
		}

		/**
		 * @return the next node, or null at the end
		 */
		public Node getNext()
		{
			// The first call returns the root itself.
			if (!started)
			{
				started	= true;
				current	= root;
			} else if (null != resume)
			{
				current	= after(resume);
				resume	= null;
			} else if (null != current)
				current	= null != current.getFirstChild() ? current.getFirstChild() : after(current);
			checkMonitors();
			return current;
		}

		private Node after(Node node)
		{
			// Climbing stops at the root, so the walk never leaves its subtree and returns null
			// once no ancestor below the root has a next sibling.
			for (; null != node && node != root; node = node.getParentNode())
				if (null != node.getNextSibling())
					return node.getNextSibling();
			return null;
		}

		/**
		 * The walker sets slot[0] to null once it leaves the subtree of slot[0].
		 */
		public void addExitMonitor(Node[] slot)
		{
			monitors.add(slot);
		}

		/**
		 * Moves one level up; the next node is the one after the subtree just left.
		 * @return the new current node
		 */
		public Node getParent()
		{
			// Needs a current node. Leaving the root ends the walk, because after(root) is null.
			resume	= current;
			current	= current.getParentNode();
			checkMonitors();
			return current;
		}

		private void checkMonitors()
		{
			for (Node[] slot : monitors)
				if (null != slot[0] && (null == current || !contains(slot[0], current)))
					slot[0]	= null;
		}
	}

	private static boolean contains(Node root, Node node)
	{
		// The node itself counts as contained.
		for (; null != node; node = node.getParentNode())
			if (node == root)
				return true;
		return false;
	}

	public static boolean isdescendantOf(Element root, Node node, boolean acceptEquality)
	{
		return (acceptEquality || node != root) && contains(root, node);
	}

	static String localName(Node node)
	{
		return null != node.getLocalName() ? node.getLocalName() : node.getNodeName();
	}

	/**
	 * @return insert, delete or format for a diff element, else null
	 */
	public static String isDiffElement(Element element)
	{
		String name	= localName(element);
		Attr container;
		// An insert marker wins over a delete marker on the same element.
		if ("ins".equals(name) || null != getDiffAttr(element, "insert"))
			return INSERT;
		if ("del".equals(name) || null != getDiffAttr(element, "delete"))
			return DELETE;
		if (null != (container = getDiffAttr(element, "new-container")))
			return "true".equals(container.getValue()) ? INSERT : DELETE;
		if (null != getDiffAttr(element, "old-attributes") || null != getDiffAttr(element, "new-attributes"))
			return FORMAT;
		return null;
	}

	/**
	 * @return the local name of a rodiff attribute that marks a change, else null
	 */
	public static String isDiffAttr(Attr attr)
	{
		String name	= localName(attr);
		// Without namespace support localName is the whole name, for example
		// "rodiff:old-attributes", so only the part after the colon is compared.
		if (RODIFF_NS.equals(attr.getNamespaceURI()) || attr.getNodeName().startsWith("rodiff:"))
			for (String diffAttribute : DIFF_ATTRIBUTES)
				if (diffAttribute.equals(name.substring(name.indexOf(':') + 1)))
					return diffAttribute;
		return null;
	}

	public static Attr getDiffAttr(Element element, String name)
	{
		Attr attr	= element.getAttributeNodeNS(RODIFF_NS, name);
		// The prefixed name covers documents parsed without namespace support.
		return null != attr ? attr : element.getAttributeNode("rodiff:" + name);
	}

	public static void setDiffAttr(Element element, String name, String value)
	{
		Attr attr	= getDiffAttr(element, name);
		if (null != attr)
			attr.setValue(value);
		else
			element.setAttributeNS(RODIFF_NS, "rodiff:" + name, value);
	}

	public static NodeList getElementsByTagName(Element root, String name)
	{
		return root.getElementsByTagName(name);
	}

	/**
	 * @return the attribute, only where the document gives it rather than a default
	 */
	public static Attr getSpecifiedAttr(Element element, String name)
	{
		Attr attr	= element.getAttributeNode(name);
		return null != attr && attr.getSpecified() ? attr : null;
	}

	public static void setAttribute(Element element, String name, String value)
	{
		element.setAttribute(name, value);
	}

	/**
	 * Reads an attribute list, name=QvalueQ pairs where Q is a quote character or a character
	 * entity such as &amp;quot;, into a map of names to values.
	 * @param replace whether a later pair replaces an earlier one of the same name
	 */
	public static void parseNewAttributes(String list, Map into, boolean replace)
	{
		String rest	= list.trim();
		int equals;
		// Parsing stops at a name starting with '=', at the end of the text, or at a missing
		// closing quote; the rest is ignored. Example: a="1" b='2' gives a=1, b=2.
		while (0 < (equals = rest.indexOf('=')) && equals + 1 < rest.length())
		{
			String name	= rest.substring(0, equals).trim();
			String quote	= '&' == rest.charAt(equals + 1)
				? rest.substring(equals + 1, rest.indexOf(';', equals + 1) + 1)
				: rest.substring(equals + 1, equals + 2);
			// For &quot; the quote is the six-character entity, so the value starts six characters
			// after the '='.
			int start	= equals + 1 + quote.length();
			int end	= rest.indexOf(quote, start);
			if (0 > end)
				break;
			if (replace || !into.containsKey(name))
				into.put(name, rest.substring(start, end));
			rest	= rest.substring(end + quote.length()).trim();
		}
	}

	/**
	 * Adds the diff elements and the comments, processing instructions and CDATA sections
	 * below the root, the root included, in document order.
	 * @param after when not null, only the nodes that follow it
	 */
	public static void collectsDiffNodes(Element root, List<? super Node> into, Node after)
	{
		TreeWalker walker	= new TreeWalker(root);
		Node node;
		while (null != (node = walker.getNext()))
		{
			// Descendants of after count as following it and are collected; after itself, its
			// ancestors and the nodes before it are not.
			if (null != after && 0 == (after.compareDocumentPosition(node) & Node.DOCUMENT_POSITION_FOLLOWING))
				continue;
			switch (node.getNodeType())
			{
			case Node.ELEMENT_NODE:
				if (null != isDiffElement((Element) node))
					into.add(node);
				break;
			case Node.COMMENT_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.CDATA_SECTION_NODE:
				// Unmarked comments, instructions and sections are collected too; integrate
				// returns them untouched.
				into.add(node);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @return insert, delete or unchanged for a marked comment, processing instruction or CDATA
	 *         section, else null
	 */
	static String getMarker(Node node)
	{
		// For a processing instruction the target carries the marker, not the data.
		String text	= node instanceof ProcessingInstruction ? ((ProcessingInstruction) node).getTarget() : node.getNodeValue();
		for (String marker : new String[] {INSERT, DELETE, UNCHANGED})
			if (null != text && text.startsWith(marker))
				return marker;
		return null;
	}

	/**
	 * @return the diff index of the element, -1 where it has none; kept in the type if one is given
	 */
	static long getDiffIndex(Element element, DiffType type)
	{
		long index	= -1;
		Attr attr	= getDiffAttr(element, "index");
		if (null != attr)
			try
			{
				// A missing or unparsable index leaves -1, which is still stored into the type.
				index	= Long.parseLong(attr.getValue().trim());
			} catch (NumberFormatException e)
			{
				// no valid index
			}
		if (null != type)
			type.diffIndex	= index;
		return index;
	}

	private static long getMarkerIndex(Node node, String marker)
	{
		String text	= node instanceof ProcessingInstruction ? ((ProcessingInstruction) node).getTarget() : node.getNodeValue();
		int end	= text.indexOf(' ');
		try
		{
			// The index runs from the end of the marker to the first space. Example: "insert12
			// text" gives 12, and a bare "insert" gives -1.
			return Long.parseLong(text.substring(marker.length(), 0 > end ? text.length() : end));
		} catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * Resolves one change: accepting keeps an insertion and drops a deletion, rejecting does the
	 * reverse; a format change rejected gets its old attributes back. The diff markup goes.
	 * @param location when not null, location[0] and [1] take the smallest and largest diff index seen
	 * @return the node that stands for the change afterwards, or null where it is gone
	 */
	public static Node integrate(Node node, boolean accept, long[] location)
	{
		if (Node.ELEMENT_NODE != node.getNodeType())
		{
			String marker	= getMarker(node);
			if (null == marker)
				return node;
			record(location, getMarkerIndex(node, marker));
			// Unchanged nodes always stay; an insertion goes on reject, and a deletion on accept.
			if (!UNCHANGED.equals(marker) && accept != INSERT.equals(marker))
			{
				node.getParentNode().removeChild(node);
				return null;
			}
			return stripMarker(node);
		}
		Element element	= (Element) node;
		String kind	= isDiffElement(element);
		if (null == kind)
			return element;
		record(location, getDiffIndex(element, null));
		String name	= localName(element);
		boolean keep	= accept == INSERT.equals(kind);
		if (FORMAT.equals(kind))
		{
			if (!accept)
				restoreAttributes(element);
		} else if ("ins".equals(name) || "del".equals(name) || null != getDiffAttr(element, "new-container"))
		{
			// the markup wraps content: kept content loses its wrapper
			if (keep && null == getDiffAttr(element, "new-container") || !keep && null != getDiffAttr(element, "new-container"))
			{
				unwrap(element);
				return null;
			}
			if (!keep)
			{
				element.getParentNode().removeChild(element);
				return null;
			}
		} else if (!keep)
		{
			element.getParentNode().removeChild(element);
			return null;
		}
		// Also drops index and group, so a resolved element no longer counts as a diff element.
		for (String attribute : MARKUP_ATTRIBUTES)
		{
			Attr attr	= getDiffAttr(element, attribute);
			if (null != attr)
				element.removeAttributeNode(attr);
		}
		return element;
	}

	/**
	 * Resolves every change of an element and its content.
	 * @return the element, or null where it is gone
	 */
	public static Element integrateAll(Element element, boolean accept, long[] location)
	{
		List<Node> diffs	= new ArrayList<Node>();
		collectsDiffNodes(element, diffs, null);
		// Reverse document order resolves nested changes before the elements that hold them, so no
		// change is reached after an ancestor has detached it.
		for (int i = diffs.size(); 0 < i--;)
			integrate(diffs.get(i), accept, location);
		return null == element.getParentNode() ? null : element;
	}

	private static void record(long[] location, long index)
	{
		if (null != location && 0 <= index)
		{
			// A negative location[0] means none seen yet. Example: starting from {-1, -1}, indices
			// 5, 3 and 9 give {3, 9}.
			if (0 > location[0] || index < location[0])
				location[0]	= index;
			if (index > location[1])
				location[1]	= index;
		}
	}

	private static void unwrap(Element element)
	{
		Node parent	= element.getParentNode();
		// Children move before the element one by one and keep their order.
		while (null != element.getFirstChild())
			parent.insertBefore(element.getFirstChild(), element);
		parent.removeChild(element);
	}

	private static void restoreAttributes(Element element)
	{
		Map<String, String> values	= new LinkedHashMap<String, String>();
		Attr attr;
		if (null != (attr = getDiffAttr(element, "new-attributes")))
		{
			// New attributes are removed before the old ones are set, so a name in both lists ends
			// with its old value.
			parseNewAttributes(attr.getValue(), values, true);
			for (String name : values.keySet())
				element.removeAttribute(name);
		}
		values.clear();
		if (null != (attr = getDiffAttr(element, "old-attributes")))
		{
			parseNewAttributes(attr.getValue(), values, true);
			for (Map.Entry<String, String> old : values.entrySet())
				element.setAttribute(old.getKey(), old.getValue());
		}
	}

	/** Removes the marker word from a comment, processing instruction or CDATA section. */
	private static Node stripMarker(Node node)
	{
		if (node instanceof ProcessingInstruction)
		{
			String data	= node.getNodeValue();
			int space	= data.indexOf(' ');
			// A target cannot be renamed, so a new instruction replaces the node. Example: target
			// insert3 with data "foo bar" becomes target foo with data "bar". The marker index is
			// lost.
			Node plain	= node.getOwnerDocument().createProcessingInstruction(
				0 > space ? data : data.substring(0, space), 0 > space ? "" : data.substring(space + 1));
			node.getParentNode().replaceChild(plain, node);
			return plain;
		}
		String text	= node.getNodeValue();
		int space	= text.indexOf(' ');
		// With no space the whole text is the marker and the node is left empty.
		node.setNodeValue(0 > space ? "" : text.substring(space + 1));
		return node;
	}
}
