/*
 * Accepts a file name when it ends with a suffix computed once at class load; ConfigLoader.loadAll
 * uses it to pick definition files from directories, and the match is case-sensitive.
 */
package com.lorsatia.c.config;

import java.io.File;
import java.io.FilenameFilter;

class SuffixFilter implements FilenameFilter {
	
	private static final String suffix = decodeXor(toXorChars(""));

	public boolean accept(File dir, String name) {
		return name.endsWith(suffix);
	}
	
	private static char[] toXorChars(String input) {
		char[] carray = input.toCharArray();
		if (carray.length == 1) carray[0] = (char) (4 ^ carray[0]);
		return carray; }
	private static String decodeXor(char[] carray) {
		for (int i = 0, l = carray.length; i < l; i++) {
			carray[i] = (char) (carray[i] ^ (i % 5 == 0 ? 61 : (i % 5 == 1 ? 70 : (i % 5 == 2 ? 114 :  
					(i % 5 == 3 ? 19 : 4)))));
		} return (new String(carray)).intern();
	}
}
