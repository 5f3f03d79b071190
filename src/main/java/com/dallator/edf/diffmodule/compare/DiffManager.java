package com.dallator.edf.diffmodule.compare;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.edf.diffmodule.compare.filter.AppletDiffPreprocessingFilter;
import com.dallator.edf.diffmodule.compare.filter.DiffIndexValidationPreProcessingFilter;
import com.dallator.edf.diffmodule.compare.filter.DiffPreprocessingFilter;
import com.dallator.edf.diffmodule.compare.filter.TableDiffPreprocessingFilter;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manages the changes of the diff document an editor kit shows: prepares the document,
 * finds, selects and resolves its changes, alone or with the others of their group.
 */
public class DiffManager
{
	private final XMLEditorKit kit;
	private final Map<Element, DiffType> types	= new HashMap<Element, DiffType>();
	private Node lastSelected;

	/**
	 * Takes over the kit's document: a diff document is run through the preprocessing filters
	 * and its changes are registered.
	 */
	public DiffManager(XMLEditorKit kit)
	{
		this.kit	= kit;
		Document document	= kit.getDocument();
		// Filters and registration run only when the document has insertions or deletions;
		// registration follows the filters, so it sees the filtered elements.
		if (isDiffDocument())
		{
			DiffPreprocessingFilter[] filters	= {new AppletDiffPreprocessingFilter(null), new TableDiffPreprocessingFilter(),
				new DiffIndexValidationPreProcessingFilter(new HashSet(), 0L)};
			for (DiffPreprocessingFilter filter : filters)
				filter.process(document, null);
			processNewNode(document.getDocumentElement());
		}
		Caret caret	= kit.getCaret();
		// With no caret, a selection is cleared only by getLastSelectedDiff once the change has
		// left the document.
		if (null != caret)
			caret.addCaretListener(false, new CaretListener()
			{
				public void caretUpdate(CaretEvent event)
				{
					BoundaryPoint dot	= kit.getCaret().getDot();
					// a caret moved away from the selected change leaves it
					if (null != lastSelected && (null == dot || !DiffHelper.isdescendantOf((Element) lastSelected, dot.getContainer(), true)))
						lastSelected	= null;
				}
			});
	}

	private Element root()
	{
		Document document	= kit.getDocument();
		return null == document ? null : document.getDocumentElement();
	}

	/** The changes of the document in document order: its diff elements. */
	private List<Element> changes()
	{
		List<Element> changes	= new ArrayList<Element>();
		List<Node> nodes	= new ArrayList<Node>();
		if (null != root())
			DiffHelper.collectsDiffNodes(root(), nodes, null);
		for (Node node : nodes)
			if (node instanceof Element)
				changes.add((Element) node);
		return changes;
	}

	/**
	 * @return whether the document has changes: diff elements, or comments, processing
	 *         instructions or CDATA sections marked as inserted or deleted
	 */
	public boolean isDiffDocument()
	{
		List<Node> nodes	= new ArrayList<Node>();
		if (null != root())
			DiffHelper.collectsDiffNodes(root(), nodes, null);
		for (Node node : nodes)
		{
			// Any diff element counts, even a format change; other nodes need an insert or delete
			// marker.
			String marker	= node instanceof Element ? DiffHelper.INSERT : DiffHelper.getMarker(node);
			if (DiffHelper.INSERT.equals(marker) || DiffHelper.DELETE.equals(marker))
				return true;
		}
		return false;
	}

	/**
	 * Registers the changes of a node and its content; a node taken out of the document is
	 * forgotten.
	 */
	void processNewNode(Element node)
	{
		// Only the detached element itself is forgotten, not the changes inside it.
		if (null == node.getParentNode())
		{
			DiffType type	= types.remove(node);
			if (null != type)
				type.removeFromGroup(node);
			return;
		}
		// Leaders live for one call only: the first element with a group value leads it and shares
		// its member map, and the same value in a later call starts a new group.
		Map<String, DiffType> leaders	= new HashMap<String, DiffType>();
		List<Node> nodes	= new ArrayList<Node>();
		DiffHelper.collectsDiffNodes(node, nodes, null);
		for (Node item : nodes)
		{
			if (!(item instanceof Element))
				continue;
			Element element	= (Element) item;
			String kind	= DiffHelper.isDiffElement(element);
			DiffType type	= DiffType.createDiffType(DiffHelper.INSERT.equals(kind) ? DiffType.INSERT
				: DiffHelper.DELETE.equals(kind) ? DiffType.DELETE : DiffType.FORMAT, element);
			DiffHelper.getDiffIndex(element, type);
			types.put(element, type);
			Attr group	= DiffHelper.getDiffAttr(element, "group");
			if (null != group)
			{
				DiffType leader	= leaders.get(group.getValue());
				if (null == leader)
				{
					leaders.put(group.getValue(), type);
					type.addGroupMember(element, type);
				} else
				{
					leader.addGroupMember(element, type);
					type.groupMembers	= leader.groupMembers;
				}
			}
		}
	}

	/** The change the last move selected, while it is still selected and in the document. */
	public Node getLastSelectedDiff()
	{
		// A change removed from the document no longer counts as selected.
		if (null != lastSelected && !DiffHelper.isdescendantOf(root(), lastSelected, true))
			lastSelected	= null;
		return lastSelected;
	}

	/**
	 * Finds the changes within the caret's selection.
	 * @param collection takes them all, when not null
	 * @return the first, or null
	 */
	public Node getSelectedDiff(Collection collection)
	{
		Caret caret	= kit.getCaret();
		if (null == caret || !caret.hasSelection())
			return null;
		BoundaryPoint mark	= caret.getMark();
		BoundaryPoint dot	= caret.getDot();
		Node first	= null;
		for (Element change : changes())
			// the selection runs from the mark to the dot, or back
			if (overlaps(mark, dot, change) || overlaps(dot, mark, change))
			{
				if (null == first)
					first	= change;
				if (null != collection)
					collection.add(change);
			}
		return first;
	}

	/**
	 * Whether a node ends after the start point and starts before the end point. A boundary point
	 * lies before the child of its container at its offset, or at the end of the container.
	 */
	private static boolean overlaps(BoundaryPoint start, BoundaryPoint end, Node node)
	{
		Node next	= child(start);
		Node container	= start.getContainer();
		int position	= (null != next ? next : container).compareDocumentPosition(node);
		boolean endsAfter	= null != next
			? node == next || 0 != (position & (Node.DOCUMENT_POSITION_FOLLOWING | Node.DOCUMENT_POSITION_CONTAINS | Node.DOCUMENT_POSITION_CONTAINED_BY))
			: node == container || 0 != (position & Node.DOCUMENT_POSITION_CONTAINS)
				|| 0 != (position & Node.DOCUMENT_POSITION_FOLLOWING) && 0 == (position & Node.DOCUMENT_POSITION_CONTAINED_BY);
		next	= child(end);
		container	= end.getContainer();
		position	= (null != next ? next : container).compareDocumentPosition(node);
		boolean startsBefore	= null != next
			? 0 != (position & Node.DOCUMENT_POSITION_PRECEDING)
			: node == container || 0 != (position & (Node.DOCUMENT_POSITION_PRECEDING | Node.DOCUMENT_POSITION_CONTAINED_BY));
		return endsAfter && startsBefore;
	}

	/** The child before which a boundary point lies, or null at the end of its container. */
	private static Node child(BoundaryPoint point)
	{
		NodeList children	= point.getContainer().getChildNodes();
		// An offset at or past the last child means the end of the container.
		return point.getOffset() < children.getLength() ? children.item(point.getOffset()) : null;
	}

	/**
	 * @return the innermost change that holds the node, or null
	 */
	public Node getDiffNode(Node node)
	{
		for (; null != node; node = node.getParentNode())
			if (node instanceof Element && null != DiffHelper.isDiffElement((Element) node))
				return node;
		return null;
	}

	/**
	 * Selects the next change after, or the previous one before, the selected change or the
	 * caret; at either end the selection stays.
	 */
	public void selectNextDiff(boolean forward)
	{
		Node from	= getLastSelectedDiff();
		// Needs a caret.
		BoundaryPoint dot	= kit.getCaret().getDot();
		boolean inside	= false;
		if (null == from && null != dot)
		{
			from	= dot.getContainer();
			int offset	= dot.getOffset();
			// from the node before the caret, or from the start of the caret's container
			if (0 < offset && offset <= from.getChildNodes().getLength())
				from	= from.getChildNodes().item(offset - 1);
			else
				inside	= true;
		}
		Element target	= neighbour(from, inside, forward);
		if (null != target)
			select(target);
	}

	private Element neighbour(Node from, boolean inside, boolean forward)
	{
		List<Element> changes	= changes();
		if (null == from)
			return forward && !changes.isEmpty() ? changes.get(0) : null;
		Element result	= null;
		for (Element change : changes)
		{
			int position	= from.compareDocumentPosition(change);
			// Going forward, the changes inside the start node count only when searching from the
			// container's start. Changes inside the node before the caret lie before the caret.
			if (forward && 0 != (position & Node.DOCUMENT_POSITION_FOLLOWING) && (inside || 0 == (position & Node.DOCUMENT_POSITION_CONTAINED_BY)))
				return change;
			// Going back, the last preceding change wins, skipping any change that holds the start
			// node.
			if (!forward && 0 != (position & Node.DOCUMENT_POSITION_PRECEDING) && 0 == (position & Node.DOCUMENT_POSITION_CONTAINS))
				result	= change;
		}
		return result;
	}

	private void select(Node change)
	{
		Caret caret	= kit.getCaret();
		caret.setDot(change, 0);
		// The selection covers all children of the change.
		caret.moveDot(change, change.getChildNodes().getLength());
		lastSelected	= change;
	}

	/**
	 * Resolves a change together with the others of its group.
	 * @param eventName the name of the edit
	 */
	public void resolveDiff(Element diff, boolean isAccept, boolean findNext, String eventName)
	{
		List<Element> diffs	= new ArrayList<Element>();
		diffs.add(diff);
		resolveDiff(diffs, isAccept, findNext, eventName);
	}

	/**
	 * Resolves changes together with the others of their groups.
	 * @param eventName the name of the edit
	 */
	public void resolveDiff(Collection diffs, boolean isAccept, boolean findNext, String eventName)
	{
		List<Node> all	= new ArrayList<Node>();
		Node last	= null;
		for (Object item : diffs)
		{
			Node diff	= (Node) item;
			last	= diff;
			DiffType type	= types.get(diff);
			if (null != type && null != type.groupMembers)
				for (DiffType member : new ArrayList<DiffType>(type.groupMembers.values()))
				{
					// Members already removed from the document, and duplicates, are skipped.
					if (!member.isRemoved(this) && !all.contains(member.getNode()))
						all.add(member.getNode());
				}
			else if (!all.contains(diff))
				all.add(diff);
		}
		// The next change is found before resolving, while the resolved nodes are still in place,
		// and it skips the changes resolved now.
		Element next	= findNext && null != last ? neighbour(last, false, true) : null;
		while (null != next && all.contains(next))
			next	= neighbour(next, false, true);
		// the caret stays where the first change was
		Node place	= null == last ? null : all.get(0).getParentNode();
		int offset	= 0;
		for (Node child = null == place ? null : all.get(0).getPreviousSibling(); null != child; child = child.getPreviousSibling())
			offset++;
		// Reverse order, as in integrateAll, so nested changes go first.
		for (int i = all.size(); 0 < i--;)
		{
			Node diff	= all.get(i);
			if (null != diff.getParentNode())
				DiffHelper.integrate(diff, isAccept, null);
			// A detached element leaves its group; one still in the document gets the changes
			// inside it registered again.
			if (diff instanceof Element)
				processNewNode((Element) diff);
		}
		lastSelected	= null;
		if (null != next && null != next.getParentNode())
			select(next);
		else if (null != place)
			kit.getCaret().setDot(place, Math.min(offset, place.getChildNodes().getLength()));
	}

	/**
	 * Resolves every change of the document.
	 * @param eventName the name of the edit
	 */
	public void resolveAllDiff(boolean acceptDiff, String eventName)
	{
		if (null != root())
			DiffHelper.integrateAll(root(), acceptDiff, null);
		// Every type and group is forgotten, as none of the changes remain.
		types.clear();
		lastSelected	= null;
	}

	/**
	 * The changes resolved together: a map from their elements to their types.
	 */
	public static class DiffGroup extends HashMap<Element, DiffType>
	{
		private static final long serialVersionUID	= 1L;

		/** A new, empty group for the type. */
		static DiffGroup Factory(DiffType owner)
		{
			return new DiffGroup();
		}

		/**
		 * @return the member with the smallest diff index that is still in the document, other than the given element
		 */
		DiffType getLeader(Element except)
		{
			DiffType leader	= null;
			for (DiffType member : values())
			{
				Element node	= member.getNode();
				// A member lacking a node, the excluded element, or one out of the document never
				// leads. Ties on the index depend on the map's iteration order.
				if (null != node && node != except && null != node.getParentNode()
					&& (null == leader || member.diffIndex < leader.diffIndex))
					leader	= member;
			}
			return leader;
		}
	}
}
