/*
 * Stand-in for the XML editor that hosts the diff module (not rebuilt here): only the members the
 * module calls, over a real DOM document, a caret with a selection and property-change events.
 */
package com.dallator.edf;

import com.dallator.edf.caret.Caret;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.w3c.dom.Document;

public class XMLEditorKit {

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private final Document document;
	private final Caret caret = new Caret();
	private JXMLComponent component;

	public XMLEditorKit(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	public Caret getCaret() {
		return caret;
	}

	public JXMLComponent getComponent() {
		return component;
	}

	/** Shows the document in a component; fires "component". */
	public void setComponent(JXMLComponent component) {
		JXMLComponent old = this.component;
		this.component = component;
		support.firePropertyChange("component", old, component);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		support.addPropertyChangeListener(name, listener);
	}
}
