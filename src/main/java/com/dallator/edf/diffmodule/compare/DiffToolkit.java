/*
 * Connects the diff view and its editing actions to one editor kit. The constructor creates the
 * DiffManager, registers the bubble requirement with the kit's current component, and moves that
 * registration whenever the kit's "component" property changes. setChangesDisplayMode switches
 * four groups of style rules and the bubble requirement while view auto-update is suspended, and
 * then fires a mode change. StyleSheetListener binds those rule groups to rules in the user-agent
 * style sheet. The nested actions reach the DiffManager through DiffAction and recompute their
 * enabled state on every caret update.
 */
package com.dallator.edf.diffmodule.compare;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.IntegerPropertyAction;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.css.AlternateRule;
import com.dallator.util.dom.BoundaryPoint;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A toolkit for the diff-module with useful actions, components , etc.
 */
public class DiffToolkit extends BaseToolkit
{
	/**
	 * This and the next three names are the "-ro-id" values that StyleSheetListener looks up to
	 * bind each AlternateRule group to its rules in a new style sheet.
	 */
	public static final String INSERTION_INLINE	= "insertion-inline"; //$NON-NLS-1$

	public static final String INSERTION_BUBBLE	= "insertion-bubble"; //$NON-NLS-1$

	public static final String DELETION_INLINE	= "deletion-inline"; //$NON-NLS-1$

	public static final String DELETION_BUBBLE	= "deletion-bubble"; //$NON-NLS-1$

	/**
	 * Fired by setChangesDisplayMode, and passed to ShowChangesAction as the name of the property
	 * it drives.
	 */
	public static final String CHANGES_DISPLAY_MODE_PROPERTY_NAME	= "changesDisplayMode";

	/**
	 * Changesbars will not be shown.
	 */
	public static final int SHOW_CHANGES_DISABLED		= 0;

	/**
	 * Show insertions in the changesbar or with different formatting.
	 * <br>Deletions will be shown inline.
	 * @see #SHOW_CHANGES_DELETIONS
	 */
	public static final int SHOW_CHANGES_INSERTIONS	= 1;

	/**
	 * Show deletions in the changesbar or with different formatting and inline formatted insertions.
	 * @see #SHOW_CHANGES_INSERTIONS
	 */
	public static final int SHOW_CHANGES_DELETIONS		= 2;

	/**
	 * Only setComponent assigns this field, so the bubble requirement always follows the component
	 * that is stored here.
	 */
	JXMLComponent component;
	private final DiffManager diffManager;
	private int changesDisplayMode		= SHOW_CHANGES_DISABLED;
	/**
	 * Registered with the current component's bubble manager; setChangesDisplayMode sets it true
	 * for every mode other than SHOW_CHANGES_DISABLED.
	 */
	private BooleanProperty bubbleRequirement	= new BooleanProperty();

	/**
	 * Set through setUserAgentStyleSheet, which keeps styleSheetListener attached to this sheet
	 * only.
	 */
	UserAgentStyleSheet userAgentStyleSheet;
	private StyleSheetListener styleSheetListener;

	// style rules switched on and off by the display mode
	AlternateRule insertionsInlineRules	= new AlternateRule();
	AlternateRule insertionsBubbleRules	= new AlternateRule();
	AlternateRule deletionsInlineRules	= new AlternateRule();
	AlternateRule deletionsBubbleRules	= new AlternateRule();

	public DiffToolkit(XMLEditorKit xmlEditorKit)
	{
		super(xmlEditorKit);
		diffManager	= new DiffManager(xmlEditorKit);
		// Binds to whatever component the kit holds at construction; the listener added next
		// handles every later change.
		updateComponent();
		xmlEditorKit.addPropertyChangeListener("component", new ComponentListener());
	}

	private final void setComponent(final JXMLComponent client)
	{
		// Storing the same component again changes nothing, so the requirement is never added
		// twice. Because it is removed from the old bubble manager before the new one gets it, at
		// most one manager holds it at a time.
		if (!SystemToolkit.objectEquals(client, component))
		{
			if (null != component)
				component.getBubbleManager().removeBubbleRequirement(bubbleRequirement);
			component	= client;
			if (null != component)
				component.getBubbleManager().addBubbleRequirement(bubbleRequirement);
		}
	}

	final void updateComponent()
	{
		setComponent(getComponent());
	}

	/**
	 * Get the instance that manages the changes.
	 */
	public final DiffManager getDiffManager()
	{
		return diffManager;
	}

	/**
	 * Set how the changes will be displayed.
	 * Default value is {@link #SHOW_CHANGES_DISABLED}.
	 * <br>Fires a {@link #CHANGES_DISPLAY_MODE_PROPERTY_NAME}-
	 * event enabling listeners like actions to adapt to new values.
	 * @see #SHOW_CHANGES_DISABLED
	 * @see #SHOW_CHANGES_INSERTIONS
	 * @see #SHOW_CHANGES_DELETIONS
	 */
	public void setChangesDisplayMode(int mode)
	{
		// Passing the current mode is a no-op: no rule is touched and no event fires.
		if (mode != changesDisplayMode)
		{
			int oldMode	= changesDisplayMode;
			changesDisplayMode	= mode;

			// auto update is switched back on only if it was on before
			boolean autoUpdate = false;
			try
			{
				// The four rule switches and the bubble flag are made while the view root is not
				// auto-updating.
				autoUpdate = getComponent().getViewRoot().setAutoUpdate(false);

				// Example: with SHOW_CHANGES_INSERTIONS (1), inline insertion rules are off,
				// insertion bubble rules on, inline deletion rules on and deletion bubble rules
				// off. With SHOW_CHANGES_DISABLED (0), both inline groups are on and both bubble
				// groups are off.
				insertionsInlineRules.setEnabled(changesDisplayMode != SHOW_CHANGES_INSERTIONS);
				insertionsBubbleRules.setEnabled(changesDisplayMode == SHOW_CHANGES_INSERTIONS);
				deletionsInlineRules.setEnabled(changesDisplayMode != SHOW_CHANGES_DELETIONS);
				deletionsBubbleRules.setEnabled(changesDisplayMode == SHOW_CHANGES_DELETIONS);

				// No range check applies, so any nonzero mode, not only 1 or 2, requests bubbles.
				bubbleRequirement.setBooleanValue(changesDisplayMode != SHOW_CHANGES_DISABLED);
			} catch (Throwable t)
			{
				// A failure is printed and swallowed, for example when there is no component. The
				// new mode stays stored and the event below still fires. If the failure came from
				// the first call, autoUpdate is still false, so the finally block does not touch
				// the view root again.
				t.printStackTrace();
			} finally
			{
				if (autoUpdate)
					getComponent().getViewRoot().setAutoUpdate(true);
			} // try

			// Fired after the finally block, so listeners see the rules already switched and
			// auto-update restored.
			firePropertyChange(CHANGES_DISPLAY_MODE_PROPERTY_NAME, oldMode, changesDisplayMode);
		}
	}

	/**
	 * Current value for showing inserted or deleted parts (Inline or Bubble).
	 * @see #setChangesDisplayMode(int)
	 */
	public int getChangesDisplayMode()
	{
		return changesDisplayMode;
	}

	public void setUserAgentStyleSheet(UserAgentStyleSheet css)
	{
		// The listener is taken off the old sheet before a new listener goes on the new one.
		// Passing null only detaches it.
		if (!SystemToolkit.objectEquals(css, userAgentStyleSheet))
		{
			UserAgentStyleSheet old	= userAgentStyleSheet;
			userAgentStyleSheet	= css;
			if (null != old)
			{
				old.removePropertyChangeListener("styleSheet", styleSheetListener);
				styleSheetListener	= null;
			}
			if (null != css)
			{
				styleSheetListener	= new StyleSheetListener();
				css.addPropertyChangeListener("styleSheet", styleSheetListener);
			}
		}
	}

	public UserAgentStyleSheet getUserAgentStyleSheet()
	{
		return userAgentStyleSheet;
	}

	/**
	 * Resolves every diff in one step by accepting it, with the short description as the event
	 * name.
	 */
	public static class AcceptAllDiffAction extends DiffAction
	{
		/**
		 * @param shortDescription the short description of the action
		 **/
		public AcceptAllDiffAction(String actionCommand, boolean enabled, DiffToolkit diffToolkit, String shortDescription)
		{
			super(actionCommand, enabled, diffToolkit, shortDescription);
		}

		public void actionPerformed(ActionEvent event)
		{
			// Null whenever the document is not a diff document, in which case the action does
			// nothing.
			DiffManager diffManager	= getDiffManager();
			if (null != diffManager)
				diffManager.resolveAllDiff(true /* acceptDiff */, getShortDescription() /* eventName */);
		}
	}

	/**
	 * Accepts the diff at the caret or selection, then moves on to the next one.
	 */
	public static class AcceptDiffFindNextAction extends ResolveDiffAction
	{
		/**
		 * @param shortDescription the short description of the action
		 **/
		public AcceptDiffFindNextAction(String actionCommand, boolean enabled, DiffToolkit diffToolkit, String shortDescription)
		{
			super(actionCommand, enabled, diffToolkit, shortDescription, true /* isAccept */, true /* findNext */);
		}
	}

	/**
	 * Resolves every diff in one step by rejecting it.
	 */
	public static class RejectAllDiffAction extends DiffAction
	{
		/**
		 * @param shortDescription the short description of the action
		 **/
		public RejectAllDiffAction(String actionCommand, boolean enabled, DiffToolkit diffToolkit, String shortDescription)
		{
			super(actionCommand, enabled, diffToolkit, shortDescription);
		}

		public void actionPerformed(ActionEvent event)
		{
			DiffManager diffManager	= getDiffManager();
			if (null != diffManager)
				diffManager.resolveAllDiff(false	/* acceptDiff */, getShortDescription() /* eventName */);
		}
	}

	public static class RejectDiffFindNextAction extends ResolveDiffAction
	{
		/**
		 * @param shortDescription the short description of the action
		 **/
		public RejectDiffFindNextAction(String actionCommand, boolean enabled, DiffToolkit diffToolkit, String shortDescription)
		{
			super(actionCommand, enabled, diffToolkit, shortDescription, false /* isAccept */, true /* findNext */);
		}
	}

	public static class GotoPrevDiffAction extends MoveDiffAction
	{
		public GotoPrevDiffAction(String actionCommand, boolean enabled, DiffToolkit diffToolkit, String shortDescription)
		{
			super(actionCommand, enabled, diffToolkit, shortDescription, false /* forward */);
		}
	}

	public static class GotoNextDiffAction extends MoveDiffAction
	{
		public GotoNextDiffAction(String actionCommand, boolean enabled, DiffToolkit diffToolkit, String shortDescription)
		{
			super(actionCommand, enabled, diffToolkit, shortDescription, true /* forward */);
		}
	}

	/**
	 * forward true selects the next diff, false the previous one.
	 */
	private static class MoveDiffAction extends DiffAction
	{
		private final boolean forward;

		public MoveDiffAction(String actionCommand, boolean enabled, DiffToolkit diffToolkit, String shortDescription, boolean forward)
		{
			super(actionCommand, enabled, diffToolkit, shortDescription);
			this.forward	= forward;
		}

		public void actionPerformed(ActionEvent event)
		{
			DiffManager diffManager	= getDiffManager();
			if (null != diffManager)
				diffManager.selectNextDiff(forward);
		}
	}

	public static class RejectDiffAction extends ResolveDiffAction
	{
		/**
		 * @param shortDescription the short description of the action
		 **/
		public RejectDiffAction(String actionCommand, boolean enabled, DiffToolkit diffToolkit, String shortDescription)
		{
			super(actionCommand, enabled, diffToolkit, shortDescription, false /* isAccept */, false /* findNext */);
		}
	}

	public static class AcceptDiffAction extends ResolveDiffAction
	{
		/**
		 * @param shortDescription the short description of the action
		 **/
		public AcceptDiffAction(String actionCommand, boolean enabled, DiffToolkit diffToolkit, String shortDescription)
		{
			super(actionCommand, enabled, diffToolkit, shortDescription, true /* isAccept */, false /* findNext */);
		}
	}

	/**
	 * Shared base of the diff actions. It holds the toolkit and a caret listener that re-evaluates
	 * the enabled state on every caret update.
	 */
	public static class DiffAction extends DefaultXMLAction
	{
		private DiffToolkit diffToolkit;
		private DiffCaretListener caretListener;

		/**
		 * @param shortDescription the short description of the action
		 **/
		protected DiffAction(String actionCommand, boolean enabled, DiffToolkit diffToolkit, String shortDescription)
		{
			super(actionCommand, enabled, diffToolkit.getEditorKit(), shortDescription, 39);
			this.diffToolkit	= diffToolkit;
		}

		/**
		 * Hands out the manager only while isDiffDocument() is true, and null otherwise.
		 * Subclasses use this null as their "not a diff document" signal.
		 */
		public DiffManager getDiffManager()
		{
			DiffManager result	= null;
			DiffManager dm	= diffToolkit.getDiffManager();
			if (null != dm && dm.isDiffDocument())
				result	= dm;
			return result;
		}

		protected boolean getEnabledState()
		{
			// Disables every diff action whenever the document is not a diff document.
			return super.getEnabledState() && null != getDiffManager();
		}

		void updateState()
		{
			setEnabled(getEnabledState());
		}

		protected void init()
		{
			super.init();
			// The null check keeps repeated init calls from registering a second listener. If
			// there is no caret yet, none is added, and a later init can add one.
			if (null == caretListener)
			{
				Caret caret	= getCaret();
				if (null != caret)
				{
					caretListener	= new DiffCaretListener();
					caret.addCaretListener(true /* intercept */, caretListener);
				}
			}
		}

		protected void release()
		{
			if (null != caretListener)
			{
				Caret caret	= getCaret();
				if (null != caret)
				{
					// Removed with the same intercept flag it was added with.
					caret.removeCaretListener(true /* intercept */, caretListener);
					caretListener	= null;
				}
			}
			super.release();
		}

		final class DiffCaretListener implements CaretListener
		{
			public void caretUpdate(CaretEvent event)
			{
				updateState();
			}
		}
	}

	/**
	 * Each public subclass fixes isAccept and findNext, for example AcceptDiffFindNextAction
	 * passes true and true.
	 */
	private static class ResolveDiffAction extends DiffAction
	{
		private final boolean isAccept;
		private final boolean findNext;
		// set by getDiffNode() when the selection covers the diffs to resolve
		private boolean multipleDiffNode;

		ResolveDiffAction(String actionCommand, boolean enabled, DiffToolkit diffToolkit, String shortDescription, boolean isAccept, boolean findNext)
		{
			super(actionCommand, enabled, diffToolkit, shortDescription);
			this.isAccept	= isAccept;
			this.findNext	= findNext;
		}

		protected void actionPerformedImpl(ActionEvent event)
		{
			// getDiffNode also sets multipleDiffNode, so that flag is read only after this call
			// and matches the current caret.
			Node node	= getDiffNode();
			if (null == node)
				return;
			DiffManager diffManager	= getDiffManager();
			if (multipleDiffNode)
			{
				// getSelectedDiff fills the list with the diffs covered by the selection, and all
				// of them are resolved together.
				ArrayList diffs	= new ArrayList();
				diffManager.getSelectedDiff(diffs);
				diffManager.resolveDiff(diffs, isAccept, findNext, getShortDescription());
			} else
				diffManager.resolveDiff((Element) node, isAccept, findNext, getShortDescription());
		}

		/**
		 * The diff is chosen in priority order. The last selected diff comes first. Next come the
		 * diffs covered by a non-empty selection, which returns at once and marks the multiple
		 * case. Otherwise the container of the caret dot is used. Both single cases pass through
		 * dm.getDiffNode to reach the enclosing diff node.
		 */
		private Node getDiffNode()
		{
			multipleDiffNode	= false;
			Node result	= null;
			Caret caret	= getCaret();
			if(caret != null)
			{
				DiffManager dm	= getDiffManager();
				if (null != dm)
				{
					result	= dm.getLastSelectedDiff();
					if (null == result)
					{
						if (caret.hasSelection() && null != (result	= dm.getSelectedDiff(null /* collection */)))
						{
							multipleDiffNode	= true;
							return result;
						}
						BoundaryPoint bp	= caret.getDot();
						// Without a dot or a container there is nothing to resolve, so null is
						// returned.
						if (null == bp || null == (result	= bp.getContainer()))
							return result;
					}
					result	= dm.getDiffNode(result);
				}
			}
			return result;
		}

		protected boolean getEnabledState()
		{
			// Calling getDiffNode here also resets multipleDiffNode as a side effect.
			return super.getEnabledState() && null != getDiffNode();
		}
	}

	/**
	 * Each instance stands for one fixed mode, given as newValue. SHOW_CHANGES_DISABLED is passed
	 * as the property's default value.
	 */
	public static class ShowChangesAction extends IntegerPropertyAction
	{
		private DiffToolkit diffToolkit;

		public ShowChangesAction(String actionCommand, DiffToolkit diffToolkit, String shortDescription, int newValue)
		{
			super(actionCommand, true /* enabled */, diffToolkit.getEditorKit(), shortDescription, 3, CHANGES_DISPLAY_MODE_PROPERTY_NAME, SHOW_CHANGES_DISABLED);
			this.diffToolkit	= diffToolkit;
			setNewValueConstant(newValue);
		}

		/**
		 * The property is read from and written to the toolkit itself, so it goes through
		 * getChangesDisplayMode and setChangesDisplayMode.
		 */
		public Object getPropertyObject()
		{
			return diffToolkit;
		}
	}

	final class StyleSheetListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Both values must be CSSStyleSheetImpl instances or null; any other type throws
			// ClassCastException.
			CSSStyleSheetImpl oldStyleSheet	= (CSSStyleSheetImpl) evt.getOldValue();
			CSSStyleSheetImpl newStyleSheet	= (CSSStyleSheetImpl) evt.getNewValue();
			if (null != oldStyleSheet)
			{
				// The groups drop their rules from the old sheet before they pick up the matching
				// rules from the new one.
				insertionsBubbleRules.unselect();
				insertionsInlineRules.unselect();
				deletionsBubbleRules.unselect();
				deletionsInlineRules.unselect();
			}
			if (null != newStyleSheet)
			{
				insertionsInlineRules.select(newStyleSheet, "-ro-id", INSERTION_INLINE);
				insertionsBubbleRules.select(newStyleSheet, "-ro-id", INSERTION_BUBBLE);
				deletionsInlineRules.select(newStyleSheet, "-ro-id", DELETION_INLINE);
				deletionsBubbleRules.select(newStyleSheet, "-ro-id", DELETION_BUBBLE);
			}
		}
	}

	final class ComponentListener implements PropertyChangeListener
	{
		/**
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent evt)
		{
			// The event value is ignored; the component is read from the kit again instead.
			updateComponent();
		}
	}
} // class DiffToolkit
