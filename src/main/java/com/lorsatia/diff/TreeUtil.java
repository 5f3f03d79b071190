package com.lorsatia.diff;

import com.lorsatia.diff.process.NodeLocator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Compares the trees of two documents and reports their differences to an {@link Emitter}.
 * The content of two matching elements is aligned by the longest runs of equal items (equal
 * texts, equal subtrees), found by {@link LcsAlgorithm}; in the gaps between those runs the
 * elements are paired by name, and the elements so paired are compared in turn.
 */
public class TreeUtil {

	/**
	 * Makes a loaded tree ready for comparing: numbers its elements in document order.
	 */
	public static void writeTree(DiffContext session, ElementNode root) {
		((NodeLocator) root).number(0);
	}

	/**
	 * @param namesOnly compare element names only, not attributes
	 * @param verbose report each decision on the error stream
	 * @param shallow compare the two elements only, not their content
	 */
	public static boolean equalTrees(boolean namesOnly, boolean verbose, boolean shallow, ElementNode first, ElementNode second) {
		// Only the two elements themselves are matched here, without their content; the loop below
		// compares the content.
		if (!MatchUtil.matchNodes(namesOnly, verbose, false, first, second)) {
			return false;
		}
		if (shallow) {
			return true;
		}
		List<DiffNode> a = first.getElements();
		List<DiffNode> b = second.getElements();
		// Trees with different item counts are unequal, and no alignment is tried.
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			DiffNode x = a.get(i);
			DiffNode y = b.get(i);
			// A text facing an element at the same position makes the trees unequal. Texts are
			// compared with equals.
			if (x.isText() != y.isText()) {
				return false;
			}
			if (x.isText() ? !x.equals(y) : !equalTrees(namesOnly, verbose, false, (ElementNode) x, (ElementNode) y)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reports the differences between two matching elements.
	 */
	public static void diffTrees(DiffContext session, ElementNode first, ElementNode second, Emitter emitter) {
		emitter.pairItems(first, second);
		emitter.startElement(second.getName());
		ListRange left = new ListRange(first);
		ListRange right = new ListRange(second);
		Set<NodePair> equal = new HashSet<NodePair>();
		// Every child of one side is compared with every child of the other. For example, 50
		// children on each side means 2500 full subtree comparisons.
		for (ElementNode x : first.getChildren()) {
			for (ElementNode y : second.getChildren()) {
				if (equalTrees(false, false, false, x, y)) {
					equal.add(new NodePair(x, y));
				}
			}
		}
		// The first pass aligns on whole subtrees that are equal.
		align(session, left, 0, left.getLength(), right, 0, right.getLength(), new PairSetEquality(equal), emitter);
		emitter.endElement(second.getName());
	}

	/**
	 * @param test the equality of the runs: equal items first, then, where none is left, names
	 */
	private static void align(DiffContext session, ListRange left, int start1, int end1,
			ListRange right, int start2, int end2, EqualityTest test, Emitter emitter) {
		ChangeCounts run = new ChangeCounts();
		if (start1 < end1 && start2 < end2) {
			LcsAlgorithm.computeEditScript(new ListRange(left, start1, end1 - start1), start1,
					new ListRange(right, start2, end2 - start2), start2, test, run);
		}
		int length = run.getChanged();
		// If the equal-pairs test finds no run, the same range is retried with DefaultEquality. If
		// that also finds none, the items are reported as unmatched. The retry cannot loop,
		// because DefaultEquality is not a PairSetEquality.
		if (length == 0 && test instanceof PairSetEquality) {
			align(session, left, start1, end1, right, start2, end2, new DefaultEquality(), emitter);
			return;
		} else if (length == 0) {
			unmatched(left, start1, end1, right, start2, end2, emitter);
			return;
		}
		int at1 = run.getLeft();
		int at2 = run.getRight();
		// The gap before the run is handled first and the gap after it last, so the emitter
		// receives items in document order. For example, range 0..8 with a run of length 2 at 3
		// splits into 0..3, then items 3 and 4, then 5..8. Both gaps keep the current test.
		align(session, left, start1, at1, right, start2, at2, test, emitter);
		for (int k = 0; k < length; k++) {
			DiffNode x = left.getNode(at1 + k);
			DiffNode y = right.getNode(at2 + k);
			// A run pairs text with text. A text in a run is emitted from the second side as
			// unchanged.
			if (y.isText()) {
				emitter.addEdit((TextNode) y);
			} else if (equalTrees(false, false, false, (ElementNode) x, (ElementNode) y)) {
				// Equal elements are emitted unchanged from side 1, while differing ones are
				// compared in depth.
				emitter.replaceNode(1, (ElementNode) y);
			} else {
				diffTrees(session, (ElementNode) x, (ElementNode) y, emitter);
			}
		}
		align(session, left, at1 + length, end1, right, at2 + length, end2, test, emitter);
	}

	private static void unmatched(ListRange left, int start1, int end1, ListRange right, int start2, int end2,
			Emitter emitter) {
		// One text facing one text becomes a text modification. Anything else is emitted as
		// deletions from the first side, then additions from the second.
		if (end1 - start1 == 1 && end2 - start2 == 1 && left.getNode(start1).isText() && right.getNode(start2).isText()) {
			emitter.replaceEdit((TextNode) left.getNode(start1), (TextNode) right.getNode(start2));
			return;
		}
		for (int i = start1; i < end1; i++) {
			emitter.setItemAt(0, left.getNode(i));
		}
		for (int i = start2; i < end2; i++) {
			emitter.setItemAt(1, right.getNode(i));
		}
	}
}
