/*
 * Stand-in for the XML editor that hosts the diff module (not rebuilt here): only the members the
 * module calls, over a real DOM document, a caret with a selection and property-change events.
 */
package com.dallator.edf.caret;

import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/** The caret: a dot, and a mark where a selection starts. */
public class Caret {

	private final List<CaretListener> interceptors = new ArrayList<CaretListener>();
	private final List<CaretListener> listeners = new ArrayList<CaretListener>();
	private BoundaryPoint mark;
	private BoundaryPoint dot;

	public void addCaretListener(boolean intercept, CaretListener listener) {
		(intercept ? interceptors : listeners).add(listener);
	}

	public void removeCaretListener(boolean intercept, CaretListener listener) {
		(intercept ? interceptors : listeners).remove(listener);
	}

	public int getCaretListenerCount() {
		return interceptors.size() + listeners.size();
	}

	public boolean hasSelection() {
		return null != mark && null != dot
				&& (mark.getContainer() != dot.getContainer() || mark.getOffset() != dot.getOffset());
	}

	public BoundaryPoint getDot() {
		return dot;
	}

	public BoundaryPoint getMark() {
		return mark;
	}

	/** Moves the dot and the mark. */
	public void setDot(Node container, int offset) {
		dot = new BoundaryPoint(container, offset);
		mark = dot;
		fire();
	}

	/** Moves the dot, keeping the mark: selects from the mark to here. */
	public void moveDot(Node container, int offset) {
		dot = new BoundaryPoint(container, offset);
		fire();
	}

	private void fire() {
		CaretEvent event = new CaretEvent(this);
		for (CaretListener listener : new ArrayList<CaretListener>(interceptors)) {
			listener.caretUpdate(event);
		}
		for (CaretListener listener : new ArrayList<CaretListener>(listeners)) {
			listener.caretUpdate(event);
		}
	}
}
