/*
 * Decides whether two diff nodes should count as a match.
 */
package com.lorsatia.diff;

public interface EqualityTest {
	boolean matches(DiffNode d1, DiffNode d2);
}
