package com.lorsatia.diff;

/**
 * The option values that {@link ComparisonOptions#reset()} restores before a comparison.
 */
public class DefaultOptions {
	public static final boolean VALIDATING = false;
	public static final boolean IGNORE_WHITESPACE = false;
	public static final boolean IGNORE_CASE = false;
	public static final boolean IGNORE_COMMENTS = false;
	public static final boolean TRIM_TEXT = false;
	public static final boolean SKIP_EMPTY = false;
	/**
	 * Normalizing is the only option that starts on.
	 */
	public static final boolean NORMALIZE = true;
}
