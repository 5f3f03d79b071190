/*
 * Parses a small diff document into a DOM, hands it to an editor kit and a DiffToolkit, then
 * drives the toolkit's actions in a fixed order: go to a change, accept it, go on, reject the next
 * one, accept all the rest, and switch the display mode. The document is printed after each step
 * that edits it, so the output shows each resolution in turn.
 */
package com.dallator.edf.diffmodule.compare;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Does the editor's part for the diff module, on the editor stand-in: opens a small diff
 * document, creates the toolkit and runs its actions, printing the document after each step.
 */
public class DiffToolkitExample
{
	/**
	 * Holds one change of each kind DiffHelper.isDiffElement reports: ins and del wrappers,
	 * rodiff:insert and rodiff:delete paragraphs, and a format change through old and new
	 * attributes.
	 */
	static final String DIFF_DOCUMENT	= "<html xmlns='http://www.w3.org/1999/xhtml' xmlns:rodiff='" + DiffHelper.RODIFF_NS + "'><body>"
		+ "<p>One <ins>new</ins> two <del>old</del>.</p>"
		+ "<p rodiff:insert='true'>Added paragraph</p>"
		+ "<p rodiff:delete='true'>Deleted paragraph</p>"
		+ "<p title='new' rodiff:old-attributes='title=\"old\"' rodiff:new-attributes='title=\"new\"'>Retitled</p>"
		+ "</body></html>";

	public static void main(String[] args) throws Exception
	{
		DocumentBuilderFactory factory	= DocumentBuilderFactory.newInstance();
		// With namespace awareness the rodiff attributes carry RODIFF_NS, so
		// DiffHelper.getDiffAttr finds them by its namespace lookup.
		factory.setNamespaceAware(true);
		Document document	= factory.newDocumentBuilder().parse(new InputSource(new StringReader(DIFF_DOCUMENT)));
		XMLEditorKit kit	= new XMLEditorKit(document);
		kit.setComponent(new JXMLComponent());
		DiffToolkit toolkit	= new DiffToolkit(kit);
		print("opened", document);

		// The goto steps pass no document, so run prints only the step name for them.
		run("next", new DiffToolkit.GotoNextDiffAction("next", true, toolkit, "Next change"));
		run("accept", new DiffToolkit.AcceptDiffAction("accept", true, toolkit, "Accept change"), document);
		run("next", new DiffToolkit.GotoNextDiffAction("next", true, toolkit, "Next change"));
		run("reject", new DiffToolkit.RejectDiffAction("reject", true, toolkit, "Reject change"), document);
		run("accept all", new DiffToolkit.AcceptAllDiffAction("acceptAll", true, toolkit, "Accept all changes"), document);
		// Called directly, without install or an enabled check, and with a null event.
		new DiffToolkit.ShowChangesAction("showInsertions", toolkit, "Show insertions", DiffToolkit.SHOW_CHANGES_INSERTIONS)
			.actionPerformed(null);
		System.out.println("display mode: " + toolkit.getChangesDisplayMode());
	}

	/**
	 * Performs the action only when it reports itself enabled after install, marks the step
	 * disabled otherwise, and prints each given document afterwards.
	 */
	private static void run(String step, DefaultXMLAction action, Document... shown) throws Exception
	{
		action.install();
		boolean enabled	= action.isEnabled();
		if (enabled)
			action.actionPerformed(null);
		System.out.println(step + (enabled ? "" : " (disabled)"));
		for (Document document : shown)
			print(step, document);
	}

	private static void print(String step, Document document) throws Exception
	{
		Transformer transformer	= TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		StringWriter out	= new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(out));
		System.out.println(out);
	}
}
