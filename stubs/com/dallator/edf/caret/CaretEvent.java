/*
 * Stand-in for the XML editor that hosts the diff module (not rebuilt here): only the members the
 * module calls, over a real DOM document, a caret with a selection and property-change events.
 */
package com.dallator.edf.caret;

import java.util.EventObject;

public class CaretEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public CaretEvent(Caret source) {
		super(source);
	}
}
