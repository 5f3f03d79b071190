package com.lorsatia.saxon.bridge;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;

/**
 * Does the host's part for TreeDiffer's extension functions, which a stylesheet reaches through
 * Saxon's direct Java calls (a feature of Saxon's commercial editions, not of Saxon-HE): builds two
 * documents and an XPath context, calls the functions and prints what comes back.
 */
public class TreeDifferExample {

	public static void main(String[] args) throws Exception {
		Configuration config = new Configuration();
		// The functions take an XPath context as their first argument; a fresh controller on the
		// same configuration supplies one.
		XPathContext context = new Controller(config).newXPathContext();
		NodeInfo first = config.buildDocument(new StreamSource(new StringReader("<doc><p>one</p></doc>")));
		NodeInfo second = config.buildDocument(new StreamSource(new StringReader("<doc><p>two</p></doc>")));
		// The pipeline definition goes to a temporary file so it can be passed as a URL;
		// deleteOnExit removes it when the JVM ends.
		File definition = File.createTempFile("example", ".pipeline");
		definition.deleteOnExit();
		FileWriter writer = new FileWriter(definition);
		writer.write("<pipeline><input class='com.lorsatia.pipe.filters.NormalizeSpace'/></pipeline>");
		writer.close();
		// Each call is caught separately, so a failure of the first still lets the second run.
		try {
			System.out.println("diffDocuments: " + TreeDiffer.diffDocuments(context, first, second));
		} catch (Exception e) {
			System.out.println("diffDocuments ended in " + e);
		}
		try {
			System.out.println("diffDocumentsWithUrl: "
					+ TreeDiffer.diffDocumentsWithUrl(context, first, second, definition.toURI().toURL()));
		} catch (Exception e) {
			System.out.println("diffDocumentsWithUrl ended in " + e);
		}
	}
}
