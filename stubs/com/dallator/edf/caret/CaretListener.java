/*
 * Stand-in for the XML editor that hosts the diff module (not rebuilt here): only the members the
 * module calls, over a real DOM document, a caret with a selection and property-change events.
 */
package com.dallator.edf.caret;

public interface CaretListener {
	void caretUpdate(CaretEvent event);
}
