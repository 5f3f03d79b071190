package com.dallator.edf.diffmodule.compare.filter;

import com.dallator.diff.filter.RodiffStripFilter;
import com.dallator.edf.diffmodule.compare.DiffHelper;

import java.awt.Point;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Preprocessing filter for diff outputs of table style elements.  This class
 * will duplicate rows that have changed attributes if they have rowspan 
 * attributes, since the correct visual representation of such tables would be 
 * too confusing.
 */

public class TableDiffPreprocessingFilter implements DiffPreprocessingFilter {


	/**
	 * Performs all the preprocessing defined by this class.
	 * @param doc The document model to process.
	 * @param xslType The type of xslt transform that will be performed on this
	 * 		resulting document afterwards.
	 */

	public void process(Document doc, String xslType) {

		Element rootElement = doc.getDocumentElement();
		NodeList tables = DiffHelper.getElementsByTagName(rootElement, "table");
		for (int i = 0, length = tables.getLength(); i < length; i++) {
			processTable((Element) tables.item(i));
		}
	}

	/**
	 * Duplicates all the rows in the given range.  Duplicated rows are 
	 * added before the top row of the given range, one with all added and 
	 * 		modified attributes removed (not including added rows), the other 
	 *  with all deleted attributes removed.
	 * @param row The range of rows from the same row group that need to be 
	 * 		duplicated. The x coordinate of this point must lay within the given 
	 * 		list of rows (and y will lay equal to or lower).
	 * @param rows A list of rows in the given document, in document order, including all
	 * 		table rows of the same logical row group.
	 */

	private static void duplicateRows(Point row, NodeList rows) {

		List newNodes = new ArrayList();
		List oldNodes = new ArrayList();
		Element e;
		// Rows are inserted before listNode. It moves forward when the top row is removed, so the
		// copies still land where the range began.
		Node listNode = rows.item(row.x);
		// the rows of a range share their parent; with no row left after the range the copies go last
		Node parent = listNode.getParentNode();
		for (int r = row.x; r <= row.y; r++) {
			e = (Element) rows.item(r);
			oldNodes.add(e);
			if (null == DiffHelper.getDiffAttr(e, "insert")) {
				if (null != DiffHelper.getDiffAttr(e, "delete")) {
					// remove other version, since this one is deleted
					if (e == listNode) {
						listNode = listNode.getNextSibling();
						while (listNode != null && !(listNode instanceof Element)) {
							listNode = listNode.getNextSibling();
						}
					}
					// A deleted row is detached from the tree and kept only as a copy in the new
					// set.
					e.getParentNode().removeChild(e);
					oldNodes.remove(e);
				}
				// Inserted rows are left out here, so they appear only in the old set.
				newNodes.add(e.cloneNode(true));
			}
		}
		// add previously created rows in the right order before listNode:
		for (Iterator newRows = newNodes.iterator(); newRows.hasNext();) {
			e = (Element) newRows.next();
			parent.insertBefore(e, listNode);
		}

		// remove deleted attribs from new table, and previously added attribs from old
		removeNew(newNodes);
		// Both sets are stripped before marking. The group returned by removeOld numbers the new
		// rows, and the next number marks the old rows.
		long grp = removeOld(oldNodes);

		String grpNew = String.valueOf(grp);
		String grpOld = String.valueOf(grp + 1);

		// mark the two table portions for conflict display:
		for (Iterator newRows = newNodes.iterator(); newRows.hasNext();) {
			e = (Element) newRows.next();
			DiffHelper.setDiffAttr(e, "delete", "true");
			DiffHelper.setDiffAttr(e, "group", grpNew);
		}
		for (Iterator newRows = oldNodes.iterator(); newRows.hasNext();) {
			e = (Element) newRows.next();
			DiffHelper.setDiffAttr(e, "insert", "true");
			DiffHelper.setDiffAttr(e, "group", grpOld);
		}

	}

	/**
	 * Records this row's largest rowspan, current or old, into spans at spansIndex and returns
	 * whether the row or any of its cells carries an insert or delete mark. A row without any
	 * rowspan records 1.
	 */
	private static boolean findMaxSpan(Element tr, List spans, int spansIndex) {

		NodeList cells = tr.getChildNodes();
		int length = cells.getLength();
		int maxSpan = 1;
		boolean changed = null != DiffHelper.getDiffAttr(tr, "insert") ||
			null != DiffHelper.getDiffAttr(tr, "delete");
		for (int i = 0; i < length; i++) {
			Node n = cells.item(i);
			if (n instanceof Element) {
				Element cell = (Element) n;
				Attr a;
				String value;
				String span = null;
				// first pass checks the current rowspan, second pass the old one
				for (int r = 2; r-- > 0;) {
					if (0 == r) {
						if (null != (a = DiffHelper.getDiffAttr(cell, "old-attributes")) &&
							0 <= (value = a.getValue()).indexOf("rowspan")) {

							Map m = new HashMap();
							DiffHelper.parseNewAttributes(value, m, true);
							span = (String) m.get("rowspan");
						}
					} else {
						if (null != (a = DiffHelper.getSpecifiedAttr(cell, "rowspan"))) {
							span = a.getValue();
						}
					}
					if (span != null && span.trim().length() > 0) {
						try {
							maxSpan = Math.max(maxSpan, Integer.parseInt(span.trim()));
						} catch (NumberFormatException e) {
							// not a number: no span
						}
					}
				}

				if (!changed) {
					changed = null != DiffHelper.getDiffAttr(cell, "insert") ||
						null != DiffHelper.getDiffAttr(cell, "delete");
				}
			}
		}
		spans.add(spansIndex, new Integer(maxSpan));
		return changed;
	}

	/**
	 * Returns the bottom row of the last processed span ending before spanStart, or -1 when
	 * spanStart falls inside a processed span. This relies on processedSpans being ordered by
	 * start row.
	 */
	private static int findUpperLimit(int spanStart, List processedSpans) {

		Point oldSpan;
		int bottom = -1;
		for (Iterator iter = processedSpans.iterator(); iter.hasNext();) {
			oldSpan = (Point) iter.next();
			if (oldSpan.x > spanStart) {
				return bottom;
			}
			if (oldSpan.x <= spanStart && oldSpan.y >= spanStart) {
				return -1;
			}
			bottom = oldSpan.y;
		}
		return bottom;
	}

	private static void processRows(NodeList rows) {

		// first pass, find rowspan bouncdaries and mark modified rows:
		Element tr;
		int len = rows.getLength();
		Point span = null;
		List processedSpans = new ArrayList();
		List deleted = new ArrayList();
		List inserted = new ArrayList();
		ArrayList spans = new ArrayList(rows.getLength());

		for (int i = 0; i < len; i++) { // rows
			tr = (Element) rows.item(i);

			Point max = processTr(tr, rows, spans, i);
			// While a span is open, a further changed row extends it and the scan jumps to its
			// bottom.
			if (null != span && null != max) {
				i = span.y = max.y;
			} else if (null != max && (max.x != max.y || 
				(null == DiffHelper.getDiffAttr(tr, "delete") && 
				null == DiffHelper.getDiffAttr(tr, "insert")))) {

				span = max;
				if (span == null) {
					// handle deleted or inserted rows
					if (null != DiffHelper.getDiffAttr(tr, "delete")) {
						deleted.add(new Integer(i));
					} else if (null != DiffHelper.getDiffAttr(tr, "insert")) {
						inserted.add(new Integer(i));
					}
					if (span == null) {
						continue;
					}				
				}					
				// Skips past the rows already covered by this span.
				i = span.y;
				processedSpans.add(span);
			} else {
				span = null;
			}
		}

		// second pass, duplicate rows for spanned modifications
		if (processedSpans.size() > 0) {
			// Duplication happens only after all spans are found, so that the index-based reads in
			// the first pass see the rows as they were before this method changed the tree.
			for (Iterator spanList = processedSpans.iterator(); spanList.hasNext();) {
				span = (Point) spanList.next();
				duplicateRows(span, rows);
			}
		}
	}

	/**
	 * thead, tfoot and tbody rows are each handled as separate row groups, because rowspans do not
	 * cross group borders. Bare tr children are processed only when the table has no tbody. Only
	 * the table's own groups and rows count: a nested table is processed on its own.
	 */
	private static void processTable(Element table) {

		NodeList theads = getChildElements(table, "thead");
		int length;
		if (0 < (length = theads.getLength())) {
			for (int i = 0; i < length; i++) {
				processRows(getChildElements(
					(Element) theads.item(i), "tr"));
			}
		}
		NodeList tfoots = getChildElements(table, "tfoot");
		if (0 < (length = tfoots.getLength())) {
			for (int i = 0; i < length; i++) {
				processRows(getChildElements(
					(Element) tfoots.item(i), "tr"));
			}
		}
		NodeList tbodys = getChildElements(table, "tbody");
		if (0 < (length = tbodys.getLength())) {
			for (int i = 0; i < length; i++) {
				processRows(getChildElements(
					(Element) tbodys.item(i), "tr"));
			}

		} else {	// no tbody tags
			processRows(getChildElements(
				table, "tr"));
		}

	}

	/**
	 * The child elements of the parent with the given name, in document order.
	 */
	private static NodeList getChildElements(Element parent, String name) {

		MyNodeList children = new MyNodeList();
		for (Node n = parent.getFirstChild(); null != n; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				children.add(n);
			}
		}
		return children;
	}

	/**
	 * Returns null for an unchanged row, otherwise the first and last row index the row is tied to
	 * by rowspans. For example, if row 1 has rowspan 3 and row 2 changed, the result is (1, 3).
	 */
	private static Point processTr(Element tr, NodeList rows, List spans, int spansIndex) {

		Point max = null;
		boolean changed = findMaxSpan(tr, spans, spansIndex);
		if (changed) {
			max = new Point();
			max.x = spansIndex;
			max.y = spansIndex;

			// Walks upward and widens the range to any earlier row whose span reaches down to this
			// one. Every earlier index already has an entry in spans, since processRows visits
			// rows in order.
			for (int row = spansIndex; 0 < row--;) {
				int bottom = row + ((Integer) spans.get(row)).intValue() - 1;
				if (bottom >= max.x) {
					max.x = Math.min(max.x, row);
					max.y = Math.max(max.y, bottom);
				}
			}

			// Walks downward and widens max.y while spanned rows reach further, filling spans
			// entries for rows not visited yet.
			for (int row = spansIndex, length = rows.getLength(); row < length &&
				row <= max.y; row++) {

				if (row >= spans.size() || spans.get(row) == null) {
					findMaxSpan((Element) rows.item(row), spans, row);
				}
				int bottom = row + ((Integer) spans.get(row)).intValue() - 1;
				max.y = Math.max(max.y, bottom);
			}
		}

		return max;
	}


	private static void removeNew(List elements) {

		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) instanceof Element) {
				DiffHelper.integrateAll((Element) elements.get(i), false, null);
			}
		}
	}

	/**
	 * The groups pair starts at -1 before integrateAll is applied to each row, and groups[0] is
	 * returned afterwards.
	 */
	private static long removeOld(List elements) {

		long[] groups = new long[] {-1, -1};
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) instanceof Element) {
				DiffHelper.integrateAll((Element) elements.get(i), true, groups);
			}
		}
		return groups[0];
	}

	/**
	 * Walks upward from start - 1 and stops before end. A cell whose rowspan reaches start is
	 * grown by one row when the range is not modified.
	 */
	private static void updateRowSpan(NodeList rows, int start, int end,
		List spans, boolean modified) {

		Node cell;
		choosePrevRow:
		for (int i = start - 1; i > end; i--) {
			// Rows whose span ends above start - 1 cannot overlap the range.
			if (i + ((Integer) spans.get(i)).intValue() - 1 < start - 1) {
				continue choosePrevRow;
			}
			Node tr = rows.item(i);
			Attr span;
			Element e;
			for (cell = tr.getFirstChild(); cell != null; cell = cell.getNextSibling()) {

				if (cell instanceof Element) {
					e = (Element) cell;
					if (null != (span = DiffHelper.getSpecifiedAttr(e, "rowspan"))) {
						boolean changed = false;
						if (!modified) {
							int spanLen = Integer.parseInt(span.getValue());
							int spanEnd = i + spanLen - 1;
							if (spanEnd >= start) {
								spanLen++;
								span.setValue(String.valueOf(spanLen));
								changed = true;
							} else if (spanEnd == start - 1) {
								Attr old;
								String value;

								if (null != (old = DiffHelper.getDiffAttr(e, "old-attributes")) &&
									0 <= (value = old.getValue()).indexOf("rowspan")) {

									Map m = new HashMap();
									DiffHelper.parseNewAttributes(value, m, true);
									value = (String) m.get("rowspan");
									if (value != null) {
										spanEnd = i + Integer.parseInt(value) - 1;
										if (spanEnd >= start) {
											spanLen++;
											DiffHelper.setAttribute(e, "rowspan", String.valueOf(spanLen));
											changed = true;
										}
									}
								}
							}
						}
						// Once rowspan has been rewritten, it is dropped from the recorded old and
						// new attributes so it does not show up as a change.
						if (changed || modified) {
							// process contained attribs:
							Attr old;
							StringWriter writer = new StringWriter();
							String value;
							if (null != (old = DiffHelper.getDiffAttr(e, "old-attributes"))) {
								if ((value = old.getValue()).length() > 0) {
									RodiffStripFilter.copyAssignmentsExcept(value, "rowspan", writer);
									DiffHelper.setDiffAttr(e, "old-attributes", writer.toString());
								}

							}
							if (null != (old = DiffHelper.getDiffAttr(e, "new-attributes"))) {
								writer = new StringWriter();
								if ((value = old.getValue()).length() > 0) {
									RodiffStripFilter.copyAssignmentsExcept(value, "rowspan", writer);
									DiffHelper.setDiffAttr(e, "new-attributes", writer.toString());
								}
							}
						}
					} // if null != rowSpan
				} // not a ws node
			} // for all cells
		} //for all rows 
	}

	/**
	 * Fixes the length when it is built and copies nodes in on first read. After that, item(i)
	 * keeps returning the same node even once rows are inserted into or removed from the tree.
	 */
	private static class MyNodeList extends ArrayList implements NodeList {

		int length = -1;
		NodeList nl = null;

		MyNodeList() {

		}


		MyNodeList(NodeList nl) {

			this.length = nl.getLength();
			this.nl = nl;
		}

		public int getLength() {

			return nl == null ? size() : length;
		}

		public Node item(int index) {

			// lazily copy nodes from the wrapped list up to the requested index
			if (index >= size()) {
				Node n = null;
				// Fills every index up to the requested one so that indices stay aligned with the
				// wrapped list.
				for (int i = size(); i <= index; i++) {
					n = nl.item(i);
					super.add(n);
				}
				return n;
			}
			return (Node) this.get(index);
		}

	}

}
