/*
 * Stand-in for the XML editor that hosts the diff module (not rebuilt here): only the members the
 * module calls, over a real DOM document, a caret with a selection and property-change events.
 */
package com.dallator.util.dom;

import org.w3c.dom.Node;

/** A position in the document: a container node and an offset in it. */
public class BoundaryPoint {

	private final Node container;
	private final int offset;

	public BoundaryPoint(Node container, int offset) {
		this.container = container;
		this.offset = offset;
	}

	public Node getContainer() {
		return container;
	}

	public int getOffset() {
		return offset;
	}
}
