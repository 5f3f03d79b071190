/*
 * Stand-in for the XML editor that hosts the diff module (not rebuilt here): only the members the
 * module calls, over a real DOM document, a caret with a selection and property-change events.
 */
package com.dallator.edf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class BaseToolkit {

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private final XMLEditorKit kit;

	public BaseToolkit(XMLEditorKit kit) {
		this.kit = kit;
	}

	public JXMLComponent getComponent() {
		return kit.getComponent();
	}

	public XMLEditorKit getEditorKit() {
		return kit;
	}

	protected void firePropertyChange(String name, int oldValue, int newValue) {
		support.firePropertyChange(name, oldValue, newValue);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		support.addPropertyChangeListener(name, listener);
	}
}
