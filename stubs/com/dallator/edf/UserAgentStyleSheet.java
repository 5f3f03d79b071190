/*
 * Stand-in for the XML editor that hosts the diff module (not rebuilt here): only the members the
 * module calls, over a real DOM document, a caret with a selection and property-change events.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSStyleSheetImpl;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class UserAgentStyleSheet {

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private CSSStyleSheetImpl styleSheet;

	/** Replaces the style sheet; fires "styleSheet". */
	public void setStyleSheet(CSSStyleSheetImpl styleSheet) {
		CSSStyleSheetImpl old = this.styleSheet;
		this.styleSheet = styleSheet;
		support.firePropertyChange("styleSheet", old, styleSheet);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		support.addPropertyChangeListener(name, listener);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
		support.removePropertyChangeListener(name, listener);
	}
}
