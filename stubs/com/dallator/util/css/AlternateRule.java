/*
 * Stand-in for the XML editor that hosts the diff module (not rebuilt here): only the members the
 * module calls, over a real DOM document, a caret with a selection and property-change events.
 */
package com.dallator.util.css;

import com.dallator.css.dom.CSSStyleSheetImpl;

/** A group of style rules, found in a sheet by a property value, that can be switched on and off. */
public class AlternateRule {

	private boolean enabled;
	private String value;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void select(CSSStyleSheetImpl sheet, String property, String value) {
		this.value = value;
	}

	public void unselect() {
		value = null;
	}
}
