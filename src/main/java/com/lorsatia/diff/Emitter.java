/*
 * Receives a comparison result as a series of calls: element starts and ends, nodes added, removed
 * or replaced under an index, paired items, text edits and properties. writeResult sends the
 * output to a JAXP Result.
 */
package com.lorsatia.diff;

import com.lorsatia.api.CodedException;
import com.lorsatia.api.DeltaErrorHandler;

import javax.xml.transform.Result;

public interface Emitter extends DocumentHandle{
	void writeResult(Result result, DeltaErrorHandler output) throws CodedException;

	void finish();

	void setCompact(boolean compact);
	void setIndenting(boolean compact);

	void addChange(int kIndex, DeltaComparator d);

	void addNode(int kIndex, ElementNode doc1);
	void replaceNode(int kIndex, ElementNode doc1);

	void startElement(String name);

	void pairItems(DiffNode docElement, DiffNode nodeAt);

	void setItemAt(int i, DiffNode nodeAt);
	void addEdit(TextNode textNode);
	void replaceEdit(TextNode textNode1, TextNode tnode2);
	void removeNode(int kIndex, ElementNode doc1);
	void endElement(String name);
	void addProperty(String key, String val);

}
