/*
 * Reports a fixed version 6.3 with an empty suffix, and the same label, built once at class load,
 * as both name and description.
 */
package com.lorsatia.c.config;

import com.lorsatia.binding.VersionDescriptor;

/**
 * Gives the version information for the package
 */
public class VersionInfo implements VersionDescriptor {

	private static final String label = decodeXor(toXorChars(""));
		

	public String getName() {
		return label;
	}

	public String getDescription() {
		return label;
	}

	public int getMajorVersion() {
		return 6;
	}

	public int getMinorVersion() {
		return 3;
	}

	public String getVersionSuffix() {
		return "";
	}
	
	@Override
	public String toString() {	
		// Major and minor are joined with no separator, so 6 and 3 give "63"; the empty suffix
		// adds nothing.
		String ver = getMajorVersion() + "" + getMinorVersion();
		if (!getVersionSuffix().equals(""))
		{ ver += "" + getVersionSuffix(); }
		return ver;
	}
	
	/**
	 * Same per-position XOR helpers as the other classes, with their own keys.
	 */
	private static char[] toXorChars(String input) {
		char[] carray = input.toCharArray();
		if (carray.length == 1) carray[0] = (char) (115 ^ carray[0]);
		return carray; 
	}
	private static String decodeXor(char[] carray) {
		for (int i = 0, l = carray.length; i < l; i++) {
			carray[i] = (char) (carray[i] ^ (i % 5 == 0 ? 60 : (i % 5 == 1 ? 69 : (i % 5 == 2 ? 120 :  
					(i % 5 == 3 ? 118 : 115)))));
		} return (new String(carray)).intern();
	}
	
}
