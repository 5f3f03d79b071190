/*
 * Matches nodes against a fixed set of known pairs. Nodes that fail sameAs never match. Attribute
 * nodes match when both have the marker type or when their pair is in the set, and other nodes
 * fall back to equals.
 */
package com.lorsatia.diff;

import java.util.Set;

public class PairSetEquality implements EqualityTest {
	Set<NodePair> pairs;

	private static final String pairMarker = decodeKey(toKeyChars(""));

	PairSetEquality(Set<NodePair> pairs) {
		this.pairs = pairs;
	}

	public boolean matches(DiffNode d1, DiffNode d2) {
		if (!d1.sameAs(d2)) {
			return false;
		} else if (d1.isAttribute()) {
			ElementNode n1 = (ElementNode) d1;
			ElementNode n2 = (ElementNode) d2;
			if ((n1.getType().equals(pairMarker)) && (n2.getType().equals(pairMarker))) {
				return true;
			}

			// A new pair is built on each call, so the lookup relies on NodePair equality, not
			// identity.
			NodePair pair = new NodePair(n1, n2);
			return pairs.contains(pair);
		} else
			return d1.equals(d2);
	}

	private static String decodeKey(char[] cVal)
	{
		String rVal = null;
		int charLoop = 0;
		int cLen = cVal.length;
		while(cLen > charLoop)
		{
			cVal[charLoop] = (char) (cVal[charLoop] ^ (charLoop % 5 == 0 ? 'M' : charLoop % 5 == 1 ? 'y' : charLoop % 5 == 2 ? 'L' : charLoop % 5 == 3 ? 54 : 'L'));
			charLoop++;
		}
		rVal = new String(cVal);
		return rVal.intern();
	}
	
	private static char[] toKeyChars(String val)
	{
		char[] cArr = val.toCharArray();
		if(cArr.length == 1)
		{
			cArr[0] = (char) (cArr[0] ^ 76);
		}
		return cArr;
	}

}
