/*
 * Stand-in for the XML editor that hosts the diff module (not rebuilt here): only the members the
 * module calls, over a real DOM document, a caret with a selection and property-change events.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DefaultXMLAction extends AbstractAction {

	private static final long serialVersionUID = 1L;
	private final XMLEditorKit kit;
	private final boolean enabledByHost;

	public DefaultXMLAction(String actionCommand, boolean enabled, XMLEditorKit kit, String shortDescription, int flags) {
		this.kit = kit;
		this.enabledByHost = enabled;
		putValue(ACTION_COMMAND_KEY, actionCommand);
		putValue(SHORT_DESCRIPTION, shortDescription);
		setEnabled(enabled);
	}

	/** The host installs the action: runs init and sets the enabled state. */
	public final void install() {
		init();
		setEnabled(getEnabledState());
	}

	/** The host removes the action: runs release. */
	public final void uninstall() {
		release();
	}

	protected boolean getEnabledState() {
		return enabledByHost;
	}

	protected void init() {
	}

	protected void release() {
	}

	public Caret getCaret() {
		return kit.getCaret();
	}

	public String getShortDescription() {
		return (String) getValue(SHORT_DESCRIPTION);
	}

	public void actionPerformed(ActionEvent event) {
		actionPerformedImpl(event);
	}

	protected void actionPerformedImpl(ActionEvent event) {
	}
}
