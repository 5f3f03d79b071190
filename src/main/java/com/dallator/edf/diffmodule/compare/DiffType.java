package com.dallator.edf.diffmodule.compare;

import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class DiffType
{
	public static final int INSERT	= 0;
	public static final int DELETE	= 1;
	public static final int FORMAT	= 2;

	long offsetValidation	= -1;
	int offset	= -1;
	int length	= -1;
	String content	= null;
	long diffIndex	= -1;
	long lengthValidation	= -1;
	/** The element this type represents */
	WeakReference reffNode;

	// group of diff types this one belongs to
	DiffManager.DiffGroup groupMembers;

	/**
	 * Returns null for any code other than INSERT, DELETE or FORMAT; in that case node is ignored.
	 */
	static DiffType createDiffType(int diffCode, Element node)
	{
		DiffType result	= null;
		if (INSERT == diffCode)
			result	= new DiffInsertType();
		else if (DELETE == diffCode)
			result	= new DiffDeleteType();
		else if (FORMAT == diffCode)
			result	= new DiffFormatType();
		if (null != result)
			result.setNode(node);
		return result;
	}

	/**
	 * Get the DiffType as int.
	 * @return One of {@link #DELETE}, {@link #FORMAT}, {@link #INSERT}.
	 */
	public abstract int getType();

	/**
	 * The reference is cleared once its element has been collected, so later calls skip the dead
	 * reference.
	 */
	Element getNode()
	{
		if (null != reffNode)
		{
			Element result	= (Element)reffNode.get();
			if (null != result)
				return result;
			reffNode	= null;
		}
		return null;
	}

	/**
	 * A new weak reference is made only when the element changes, so setting the same node again
	 * does not replace it.
	 */
	void setNode(final Element node)
	{
		if (null == node)
			reffNode	= null;
		else if (node != getNode())
			reffNode	= new WeakReference(node);
	}

	/* Returns this if its node is still attached below the given root with a valid diff index,
	   otherwise the leader of the group.  */
	DiffType validateGroupLeader(Element documentRoot)
	{
		// a node that has been collected has no parent, so the group's leader stands in for it
		DiffType result	= null;
		Element node	= getNode();
		Node parent	= null == node ? null : node.getParentNode();
		if (   null != parent
			&& DiffHelper.isdescendantOf(documentRoot, parent, true /* acceptEquality */)
			&& 0 <= DiffHelper.getDiffIndex(node, this))
			result	= this;
		else if (null != groupMembers)
			result	= groupMembers.getLeader(null);
		return result;
	}

	/* get diff-type for the element.  */
	Object getGroupMember(Element node)
	{
		DiffType result	= null;
		if (null != groupMembers)
		{
			if (!groupMembers.isEmpty())
				result	= groupMembers.get(node);
		}
		return result;
	}

	/* Adds the element with its diff type to the group, creating the group if needed.  */
	Object addGroupMember(Element node, DiffType oldAssignment)
	{
		if (null == groupMembers)
			groupMembers	= DiffManager.DiffGroup.Factory(this);
		return groupMembers.put(node, oldAssignment);
	}

	/* Removes the node (or this type's node) from the group; returns the group held before.  */
	DiffManager.DiffGroup removeFromGroup(Node node)
	{
		DiffManager.DiffGroup result	= groupMembers;
		if (   null != groupMembers
			&& (   (null == node && null == (node	= getNode()))
				|| null == groupMembers.remove(node))
			&& !groupMembers.isEmpty())
		{
			Iterator iter	= groupMembers.values().iterator();
			groupMembers	= null;
			try
			{
				while (iter.hasNext())
					if (this == iter.next())
					{
						iter.remove();
						break;
					}
			} catch (ConcurrentModificationException e)
			{
				// the group has been changed meanwhile
			}
		}
		return result;
	}

	/* A node without parent counts as removed and is handed back to the manager.  */
	boolean isRemoved(DiffManager manager)
	{
		Element node	= getNode();
		boolean removed	= null == node;
		if (!removed && (removed	= null == node.getParentNode()))
			manager.processNewNode(node);
		return removed;
	}

	static class DiffDeleteType extends DiffType
	{
		public int getType()
		{
			return DELETE;
		}
	} // sub-class DiffDeleteType

	static class DiffFormatType extends DiffType
	{
		public int getType()
		{
			return FORMAT;
		}
	} // sub-class DiffFormatType

	static class DiffInsertType extends DiffType
	{
		public int getType()
		{
			return INSERT;
		}
	} // sub-class DiffInsertType
} // class DiffType
