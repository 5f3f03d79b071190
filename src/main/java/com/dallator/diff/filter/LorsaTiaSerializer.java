/*
 * Rewrites a diff DOM in place, then writes it out through a JAXP identity transform.
 * writeDocument first walks the root's children, going deeper only through elements whose
 * lorsatia:delta is WFmodify. It hands each added or deleted inline element, and any element with
 * local name exchange, to processChildren. That method sorts the children into old-side and
 * new-side node lists plus a list of inline elements with an add or delete delta; resolveCollected
 * then tries, via unwrapMatched, to match each such element's content against the opposite side's
 * list. Matching compares strings built by toXmlString, so that method defines what counts as
 * equal content.
 */
package com.dallator.diff.filter;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/*
 * Marks added/deleted inline elements whose content matches the text of the
 * other side with the new-container attribute and removes the duplicated
 * nodes, then serializes the document.
 * 
 * NOTE will only remove a single level of children
 * 
 */
public class LorsaTiaSerializer {

	/**
	 * The first three are qualified names compared with getNodeName or passed to
	 * getElementsByTagName, so they match only nodes written with these exact prefixes; the fourth
	 * is the qualified name given to setAttributeNS on a matched element.
	 */
	static String EXCHANGE_TAG="lorsatia:exchange";
	static String PCDATA_NEW_TAG="lorsatia:PCDATAnew";
	static String PCDATA_OLD_TAG="lorsatia:PCDATAold";
	static String NEW_CONTAINER_ATTR="rodiff:new-container";

	/**
	 * The tree is changed before it is serialized, so the caller's Document keeps those changes
	 * afterwards; any checked failure from the transform is rethrown unchecked.
	 */
	public void writeDocument(Document diffDocument, Writer writer) {
		walkChildren(diffDocument.getDocumentElement());
		try {
			serialize(diffDocument,writer);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * walkChildren checks these against local names and processChildren against qualified names,
	 * so in processChildren only unprefixed elements match.
	 */
	List<String> inlineTags=new ArrayList<String>();

	{
		inlineTags.add("strong");
		inlineTags.add("b");
		inlineTags.add("i");
		inlineTags.add("em");
		inlineTags.add("underline");
		inlineTags.add("u");
		inlineTags.add("font");
		inlineTags.add("strike");
		inlineTags.add("sub");
		inlineTags.add("sup");
		inlineTags.add("span");
	}

	/**
	 * Only the children of WFmodify elements are visited recursively; any other element is either
	 * processed as a whole or skipped with its subtree. getLocalName is null for nodes built
	 * without namespace awareness, so such elements are passed over.
	 */
	private void walkChildren(Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			if (childNode instanceof Element) {
				String nodeName = ((Element) childNode).getLocalName();
				if (nodeName != null) {
					String delta = ((Element) childNode)
							.getAttribute("lorsatia:delta");
					// A missing attribute reads as the empty string, so an element without a delta
					// can only qualify through the local name exchange.
					if (delta == null) {
						delta = "";
					}
					if (((Element) childNode).getAttribute("lorsatia:delta")
							.equals("WFmodify")) {
						walkChildren(childNode);
					} else if (((delta.equals("add") && inlineTags
							.contains(nodeName)))
							|| ((delta.equals("delete") && inlineTags
									.contains(nodeName)))
							|| nodeName.equals("exchange")) {

						processChildren((Element) childNode);
					}
				}
			}
		}
	}

	/**
	 * Non-element nodes and unmarked elements go to both lists, add-marked nodes and PCDATAnew
	 * text only to the new list, delete-marked nodes and PCDATAold text only to the old list. Each
	 * list keeps the order in which nodes are met, which unwrapMatched relies on when it requires
	 * contiguous matches.
	 */
	private void processChildren(Element parent) {
		NodeList children = parent.getChildNodes();

		// collect the old and new side of the children and the inline
		// tags carrying an add/delete delta

		ArrayList<Node> inlineTagsWithDelta = new ArrayList<Node>();
		ArrayList<Node> oldList = new ArrayList<Node>();
		ArrayList<Node> newList = new ArrayList<Node>();

		for (int i = 0; i < children.getLength(); i++) {
			// add all non-elements to both sides
			Node childNode = children.item(i);
			if (!(childNode instanceof Element)) {
				oldList.add(childNode);
				newList.add(childNode);
				continue;
			}

			String nodeName = childNode.getNodeName();
			String delta = ((Element) childNode)
					.getAttribute("lorsatia:delta");
			if (delta == null) {
				delta = "";
			}
			// Here names are compared in prefixed form, so these branches depend on the document
			// using the lorsatia prefix.
			if (nodeName.equals(EXCHANGE_TAG)) {
				handleExchange(childNode, inlineTagsWithDelta, oldList, newList);
				continue;
			}
			if (nodeName.equals("lorsatia:old")) {
				handleOld(childNode, inlineTagsWithDelta, oldList, newList);
				continue;
			}
			if (nodeName.equals("lorsatia:new")) {
				handleNew(childNode, inlineTagsWithDelta, oldList, newList);
				continue;
			}
			if (nodeName.equals("lorsatia:PCDATAmodify")) {
				handleTextModify(childNode, inlineTagsWithDelta, oldList,
						newList);
				continue;
			}
			// Only the first child of a PCDATA wrapper is taken; an empty wrapper contributes
			// nothing.
			if (nodeName.equals(PCDATA_OLD_TAG)) {
				if (childNode.getFirstChild() != null) {
					oldList.add(childNode.getFirstChild());
				}
				continue;
			}
			if (nodeName.equals(PCDATA_NEW_TAG)) {
				if (childNode.getFirstChild() != null) {
					newList.add(childNode.getFirstChild());
				}
				continue;
			}

			// Inline elements collected here are the candidates that resolveCollected later tries
			// to merge with the opposite side's content.
			if (delta.equals("add")) {
				newList.add(childNode);
				if (inlineTags.contains(nodeName)) {
					inlineTagsWithDelta.add(childNode);
				}
			} else if (delta.equals("delete")) {
				oldList.add(childNode);
				if (inlineTags.contains(nodeName)) {
					inlineTagsWithDelta.add(childNode);
				}
			} else {
				oldList.add(childNode);
				newList.add(childNode);
			}
		} // end of main loop

		resolveCollected(inlineTagsWithDelta, oldList, newList);
	}

	/**
	 * getElementsByTagName searches all descendants in document order, so PCDATA wrappers at any
	 * depth are gathered, old text into oldList and new text into newList.
	 */
	private void handleTextModify(Node childNode, ArrayList<Node> delta,
			ArrayList<Node> oldList, ArrayList<Node> newList) {
		// text diff contains: lorsatia:PCDATAold or lorsatia:PCDATAnew
		// get the lists and append the 1st positional child
		NodeList oldNodes = ((Element) childNode)
				.getElementsByTagName(PCDATA_OLD_TAG);
		NodeList newNodes = ((Element) childNode)
				.getElementsByTagName(PCDATA_NEW_TAG);
		for (int i = 0; i < oldNodes.getLength(); i++) {
			if (oldNodes.item(i).getFirstChild() != null) {
				oldList.add(oldNodes.item(i).getFirstChild());
			}
		}
		for (int i = 0; i < newNodes.getLength(); i++) {
			if (newNodes.item(i).getFirstChild() != null) {
				newList.add(newNodes.item(i).getFirstChild());
			}
		}
	}

	/**
	 * Passing the lorsatia:new node itself to handleTextModify works because that method searches
	 * descendants and so reaches the wrappers inside the PCDATAmodify child. The node must have a
	 * first child, since its name is read without a check.
	 */
	private void handleNew(Node childNode, ArrayList<Node> delta, ArrayList<Node> oldList,
			ArrayList<Node> newList) {
		// if 1st child is modify then process else add 1st child to newlist
		if (childNode.getFirstChild().getNodeName().equals(
				"lorsatia:PCDATAmodify")) {
			handleTextModify(childNode, delta, oldList, newList);
		} else {
			addIfDeltaChild(delta, childNode);
			newList.add(childNode.getFirstChild());
		}
	}

	/**
	 * Mirrors handleNew for the old side; an element directly inside the wrapper that has an add
	 * or delete delta is also registered as a candidate through addIfDeltaChild.
	 */
	private void handleOld(Node childNode, ArrayList<Node> delta, ArrayList<Node> oldList,
			ArrayList<Node> newList) {
		// if 1st child is modify then process else add 1st child to oldlist
		if (childNode.getFirstChild().getNodeName().equals(
				"lorsatia:PCDATAmodify")) {
			handleTextModify(childNode, delta, oldList, newList);
		} else {
			addIfDeltaChild(delta, childNode);
			oldList.add(childNode.getFirstChild());
		}
	}

	/**
	 * All old wrappers are handled before any new wrapper, so each side's list gets its nodes in
	 * document order even when old and new alternate inside the exchange. Nested wrappers are
	 * found too, since getElementsByTagName looks at all descendants.
	 */
	private void handleExchange(Node childNode, ArrayList<Node> delta,
			ArrayList<Node> oldList, ArrayList<Node> newList) {
		// handle the first child of every lorsatia:old and lorsatia:new
		NodeList olds = ((Element) childNode).getElementsByTagName("lorsatia:old");
		NodeList news = ((Element) childNode).getElementsByTagName("lorsatia:new");
		for (int i = 0; i < olds.getLength(); i++) {
			handleOld(olds.item(i),delta,oldList,newList);
		}
		for (int i = 0; i < news.getLength(); i++) {
			handleNew(news.item(i),delta,oldList,newList);
		}
	}

	/**
	 * Accepts any element name; resolveCollected later skips candidates whose local name is not an
	 * inline tag.
	 */
	private void addIfDeltaChild(ArrayList<Node> lst, Node childNode) {
		Node firstChild = childNode.getFirstChild();
		if (!(firstChild instanceof Element)) {
			return;
		}
		Element child = (Element) firstChild;
		String delta = child.getAttribute("lorsatia:delta");
		if (delta != null
				&& (delta.equals("add") || delta.equals("delete"))) {
			lst.add(child);
		}
	}

	/**
	 * An added element is matched against the old side with "true" and a deleted one against the
	 * new side with "false". When the other side already holds the same content, its duplicate
	 * nodes are removed and the element is marked instead.
	 */
	private void resolveCollected(ArrayList<Node> delta, ArrayList<Node> oldList,
			ArrayList<Node> newList) {

		Iterator<Node> it = delta.iterator();

		while (it.hasNext()) {
			Element childNode = (Element)it.next();

			String delStr = childNode.getAttribute("lorsatia:delta");

			// if it is not allowed to inline then leave it alone
			if (!inlineTags.contains(childNode.getLocalName())) {
				continue;
			}

			if (delStr.equals("add")) {
				unwrapMatched(childNode, oldList,
						"true");
			} else if (delStr.equals("delete")) {
				unwrapMatched(childNode, newList,
						"false");
			} else {
				System.err.println(childNode + " error");
			}
		}
	}

	/*
	 * If the nodes of the list, taken in order, spell out the content of the
	 * element, remove them and mark the element with the new-container
	 * attribute instead of its delta attribute.
	 */
	private void unwrapMatched(Element element, ArrayList<Node> list, String newContainer) {
		// lastPos marks the end of the prefix of the element's serialized content that has been
		// matched so far.
		ArrayList<Node> ops = new ArrayList<Node>();
		String tagText = childText(element);
		String opStrings = "";
		int lastPos = 0;

		for (int i = 0; i < list.size(); i++) {
			Node childNode = list.get(i);
			// lorsatia:space nodes are checked whatever their parent is. Other nodes must sit
			// directly under the opposite side's wrapper.
			if (childNode.getNodeName().equals("lorsatia:space")) {
			} else if (newContainer.equals("false")) {
				Node pnode = childNode.getParentNode();
				if (pnode.getNodeName().equals("lorsatia:new")
						|| pnode.getNodeName().equals("lorsatia:PCDATAnew")) {
				} else {
					continue;
				}
			} else {
				Node pnode = childNode.getParentNode();
				if (pnode.getNodeName().equals("lorsatia:old")
						|| pnode.getNodeName().equals("lorsatia:PCDATAold")) {
				} else {
					continue;
				}
			}

			// The delta attribute is detached while serializing, so the node's string leaves it
			// out and can equal markup inside the element that lacks it. It is put back right
			// after, so a node that fails to match is left unchanged.
			Attr delval = childNode instanceof Element
					? ((Element) childNode).getAttributeNode("lorsatia:delta") : null;
			if (delval != null) {
				((Element) childNode).removeAttributeNode(delval);
			}
			String tagString = toXmlString(childNode);
			if (delval != null) {
				((Element) childNode).setAttributeNode(delval);
			}
			if (!tagString.equals("")) {
				int index = -1;
				// Example: content "Hello world" with list text nodes "Hello " then "world". The
				// first is found at 0 and lastPos becomes 6; the second is found at 6 and lastPos
				// becomes 11, so opStrings equals the content. A node found only further on, say
				// "world" while lastPos is 0, is skipped.
				if ((index = tagText.indexOf(tagString, lastPos)) != -1) {
					if (lastPos != index) {
						// extra text so bail
						continue;
					}
					ops.add(childNode);
					opStrings += tagString;
					lastPos += tagString.length();
				}
			}
		}

		// Removal happens only when the accepted pieces rebuild the whole content exactly; a
		// partial match leaves the tree untouched. Each node is detached from its own parent, so
		// emptied wrappers stay in place.
		if (ops.size() != 0 && opStrings.equals(childText(element))) {
			for (int j = 0; j < ops.size(); j++) {
				Node remNode = ops.get(j);
				Node pnode = remNode.getParentNode();
				pnode.removeChild(remNode);
			}
			// all children have been removed so can now change the technique
			element.setAttributeNS("http://www.dallator.com/ns/diff/rodiff", NEW_CONTAINER_ATTR, newContainer);
			element.removeAttribute("lorsatia:delta");
		}
	}

	/**
	 * The root element, not the Document node, is the source. A new identity Transformer is made
	 * on each call, with indentation off so no whitespace is inserted between nodes.
	 */
	void serialize(Document document, Writer writer) throws Exception {
		StreamResult res = new StreamResult(writer);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer trans = factory.newTransformer();
		// set output properties
		trans.setOutputProperty(OutputKeys.METHOD, "xml");
		trans.setOutputProperty(OutputKeys.INDENT, "no");

		DOMSource dsource = new DOMSource(document.getDocumentElement());
		trans.transform(dsource, res);
	}

	// Utility method append method which takes childnodes and loops them
	// to append their text to the current string
	String appendChildText(NodeList children, String str) {
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			str += childText(node);
		}
		return str;
	}

	/**
	 * Appends the toXmlString form of each entry onto str; every entry must be a DOM Node for the
	 * cast to succeed.
	 */
	String appendNodes(ArrayList<?> list, String str) {
		for (int i = 0; i < list.size(); i++) {
			Node node = (Node) list.get(i);
			str += toXmlString(node);
		}
		return str;
	}

	/**
	 * Concatenates the toXmlString form of each direct child; the node's own tag and attributes
	 * are not included, and null results are skipped.
	 */
	String childText(Node eNode) {
		NodeList children = eNode.getChildNodes();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < children.getLength(); i++) {
			String childText = toXmlString(children.item(i));
			if (childText == null) {
				continue;
			}
			result.append(childText);
		}
		return result.toString();
	}

	/**
	 * Text and attribute values are written without escaping, and each attribute appears as
	 * name:"value" followed by a space, so <b class="x">hi</b> becomes <b class:"x" >hi</b>.
	 * unwrapMatched builds both strings it compares with this method, so only consistency between
	 * them matters. Elements recurse through childText.
	 */
	String toXmlString(Node n) {
		String result = null;
		switch (n.getNodeType()) {
		case Node.COMMENT_NODE: {
			String comment = ((Comment) n).getData();
			StringBuffer buffer=new StringBuffer();
			buffer.append("<!--");
			buffer.append(comment);
			buffer.append("-->");
			result = buffer.toString();
			break;
		}
		case Node.CDATA_SECTION_NODE: {
			String cdata = ((CDATASection) n).getData();
			StringBuffer buffer=new StringBuffer();
			buffer.append("<![CDATA[");
			buffer.append(cdata);
			buffer.append("]]>");
			result = buffer.toString();
			break;
		}
		case Node.PROCESSING_INSTRUCTION_NODE: {
			String target = ((ProcessingInstruction) n).getTarget();
			String data = ((ProcessingInstruction) n).getData();
			StringBuffer buffer=new StringBuffer();
			buffer.append("<?");
			buffer.append(target);
			buffer.append(" ");
			buffer.append(data);
			buffer.append("?>");
			result = buffer.toString();
			break;			
		}
		case Node.TEXT_NODE:
			result = ((Text) n).getData();
			break;
		case Node.ELEMENT_NODE:
			Element elem = (Element) n;
			StringBuffer buffer=new StringBuffer();
			buffer.append("<");
			if(elem.getPrefix()!=null){
				buffer.append(elem.getPrefix());
				buffer.append(":");
			}
			buffer.append(elem.getLocalName());
			buffer.append(" ");
			NamedNodeMap attrs = elem.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node attr = attrs.item(i);
				buffer.append(attr.getNodeName());
				buffer.append(":");
				buffer.append("\"");
				buffer.append(attr.getNodeValue());
				buffer.append("\"");
				buffer.append(" ");
			}
			buffer.append(">");
			buffer.append(childText(elem));
			buffer.append("</");
			if(elem.getPrefix()!=null){
				buffer.append(elem.getPrefix());
				buffer.append(":");
			}
			buffer.append(elem.getLocalName());
			buffer.append(">");
			result = buffer.toString();
			break;
		// Other node types fall back to toString, whose text depends on the DOM implementation.
		default:
			result = n.toString();
		}
		return result;
	}
}
