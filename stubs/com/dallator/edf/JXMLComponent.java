/*
 * Stand-in for the XML editor that hosts the diff module (not rebuilt here): only the members the
 * module calls, over a real DOM document, a caret with a selection and property-change events.
 */
package com.dallator.edf;

import com.dallator.util.beans.BooleanProperty;

import java.util.ArrayList;
import java.util.List;

public class JXMLComponent {

	private final BubbleManager bubbleManager = new BubbleManager();
	private final ViewRoot viewRoot = new ViewRoot();

	public BubbleManager getBubbleManager() {
		return bubbleManager;
	}

	public ViewRoot getViewRoot() {
		return viewRoot;
	}

	/** The requirements for showing change bubbles. */
	public static class BubbleManager {
		private final List<BooleanProperty> requirements = new ArrayList<BooleanProperty>();

		public void addBubbleRequirement(BooleanProperty requirement) {
			requirements.add(requirement);
		}

		public void removeBubbleRequirement(BooleanProperty requirement) {
			requirements.remove(requirement);
		}
	}

	/** The root of the component's view. */
	public static class ViewRoot {
		private boolean autoUpdate = true;

		/** @return the state before */
		public boolean setAutoUpdate(boolean on) {
			boolean was = autoUpdate;
			autoUpdate = on;
			return was;
		}
	}
}
