package com.lorsatia.diff;

/**
 * An {@link EqualityTest} which compares text nodes by equality and
 * other nodes with {@link MatchUtil}.
 */
public class DefaultEquality implements EqualityTest {
	public boolean matches(DiffNode d1, DiffNode d2) {
		if (!d1.sameAs(d2)) return false;

		if (d1.isText()) {
			return (d1.equals(d2));
		} else {
			return MatchUtil.matchNodes (true, ComparisonOptions.isLogging(), false, (ElementNode) d1, (ElementNode) d2);
		}
	}
}
