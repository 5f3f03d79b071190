package com.dallator.diff;

/**
 * Compares two small XHTML documents with the XHTML diff front end and prints what comes back:
 * the marked XHTML, or the exception that ended the comparison.
 */
public class XhtmlDiffExample {

	public static void main(String[] args) {
		String first = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Example</title></head>"
				+ "<body><p>The quick fox.</p></body></html>";
		String second = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Example</title></head>"
				+ "<body><p>The quick brown fox.</p><p>A new paragraph.</p></body></html>";
		// Any exception is printed rather than thrown, so the run always shows how the comparison
		// ended.
		try {
			System.out.println(new DiffEngine().diff(first, second));
		} catch (Exception e) {
			System.out.println("diff ended in " + e);
		}
	}
}
