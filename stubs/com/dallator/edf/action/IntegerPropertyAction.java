/*
 * Stand-in for the XML editor that hosts the diff module (not rebuilt here): only the members the
 * module calls, over a real DOM document, a caret with a selection and property-change events.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;

import java.awt.event.ActionEvent;
import java.beans.Statement;

/** Sets an int property of its property object to a constant. */
public class IntegerPropertyAction extends DefaultXMLAction {

	private static final long serialVersionUID = 1L;
	private final String propertyName;
	private int newValue;

	public IntegerPropertyAction(String actionCommand, boolean enabled, XMLEditorKit kit, String shortDescription,
			int flags, String propertyName, int defaultValue) {
		super(actionCommand, enabled, kit, shortDescription, flags);
		this.propertyName = propertyName;
		this.newValue = defaultValue;
	}

	public void setNewValueConstant(int value) {
		newValue = value;
	}

	public Object getPropertyObject() {
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		String setter = "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
		try {
			new Statement(getPropertyObject(), setter, new Object[] {newValue}).execute();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
