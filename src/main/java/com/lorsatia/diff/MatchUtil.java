package com.lorsatia.diff;

import java.util.Map;

/**
 * Decides whether two elements match.
 */
public class MatchUtil {

	/**
	 * @param namesOnly compare the names only, not the attributes
	 * @param verbose report each decision on the error stream
	 * @param deep compare the content as well
	 */
	public static boolean matchNodes(boolean namesOnly, boolean verbose, boolean deep, ElementNode first, ElementNode second) {
		// The types must be equal, and the attributes must be equal unless namesOnly is set.
		// Content is compared only when deep is set. equalTrees calls back here with deep false,
		// so the recursion ends.
		boolean match = first.getType().equals(second.getType())
				&& (namesOnly || sameAttributes(first, second))
				&& (!deep || TreeUtil.equalTrees(namesOnly, verbose, false, first, second));
		if (verbose) {
			System.err.println(first.getNodePath() + " ~ " + second.getNodePath() + ": " + match);
		}
		return match;
	}

	static boolean sameAttributes(ElementNode first, ElementNode second) {
		Map<String, NamedNode> a = first.getAttributeMap();
		Map<String, NamedNode> b = second.getAttributeMap();
		// Once the key sets are equal, b holds every key of a, so the lookup below finds an entry.
		if (!a.keySet().equals(b.keySet())) {
			return false;
		}
		for (Map.Entry<String, NamedNode> entry : a.entrySet()) {
			if (!entry.getValue().getType().equals(b.get(entry.getKey()).getType())) {
				return false;
			}
		}
		return true;
	}
}
