/*
 * Tallies four kinds of change (common, left-only, right-only and changed) in int counters. The
 * counters start at zero or at given values, grow through the two add methods or are overwritten
 * by setters, and print as one space-separated line.
 */
package com.lorsatia.diff;

import java.io.PrintStream;

/**
 * A class for keeping count of different kinds of changes in an XML document.
 */
public class ChangeCounts {
	public static final int KIND_COMMON = 1;
	public static final int KIND_LEFT = 2;
	public static final int KIND_RIGHT = 3;
	public static final int KIND_CHANGED = 4;

	public static final int SIDE_LEFT = KIND_LEFT;
	public static final int SIDE_RIGHT = KIND_RIGHT;

	private int common;
	private int left;
	private int right;
	private int changed;
	
	public ChangeCounts() { 
		common = 0;
		left = 0;
		right = 0;
		changed = 0;
	}

	public ChangeCounts(int c, int l, int r, int ch) { 
		common = c;
		left = l;
		right = r;
		changed = ch;
	}

	public int getCommon() { return common; }
	public int getLeft() { return left; }
	public int getRight() { return right; }
	public int getChanged() { return changed; }
	
	/**
	 * A changed item is on both sides, so it counts toward each side's total: left 3 and changed 2
	 * give a left total of 5.
	 */
	public int getLeftTotal() { return left+changed; }
	public int getRightTotal() { return right+changed; }
	
	public void addCommon(int c) { common += c; }
	public void addChanged(int ch) { changed += ch; }

	public void printCounts(PrintStream strm) {
		strm.println(common + " " + left + " " + right + " " + changed);
	}

	public void setCommon(int i) {
		common = i;
	}

	public void setChanged(int i) {
		changed = i;
	}

	public void setLeft(int i) {
		left = i;
	}

	public void setRight(int i) {
		right = i;
	}
}
