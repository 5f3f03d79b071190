/*
 * Supplies shared String constants, plus a few numeric and array constants, for the diff package.
 * Most String constants are produced at class initialization by passing a literal through
 * encodeChars and then decodeChars, two XOR steps whose result decodeChars interns. Most are
 * assigned in the static block. A later group there is built by joining a conditional prefix to
 * one of the earlier constants, so those earlier fields must be assigned first.
 */
package com.lorsatia.diff;

/**
 * Every field is static final, so each must be assigned exactly once, and the compiler rejects any
 * path through the static block that leaves one unassigned or assigns it twice.
 */
public class StringConstants {
	public static final String STR_A;
	public static final String STR_B;
	public static final String STR_C;
	public static final String STR_D;
	public static final String STR_E;
	public static final String STR_F;
	public static final String STR_G;
	public static final String STR_H;
	public static final String STR_I;
	public static final String STR_J;
	public static final String STR_K;
	public static final String STR_L;
	public static final String STR_M;
	/**
	 * Assigned at its declaration rather than in the static block; Java runs static field
	 * initializers and static blocks in textual order, so this value is ready before the block
	 * runs and before STR_M_UPPER reads it.
	 */
	public static final String STR_N = StringConstants.decodeChars(StringConstants.encodeChars(""));
	public static final String STR_O;
	public static final String STR_P;
	public static final String STR_Q;
	public static final String STR_R;
	public static final String STR_S;
	public static final String STR_T;
	public static final String STR_U;
	public static final String STR_V;
	public static final String STR_W;
	public static final String STR_X;
	public static final String STR_Y;
	public static final String STR_Z;
	public static final String STR_A_UPPER;
	public static final String STR_B_UPPER;
	public static final String STR_C_UPPER;
	public static final String STR_D_UPPER;
	public static final String STR_E_UPPER;
	public static final String STR_F_UPPER;
	public static final String STR_G_UPPER;
	public static final String STR_H_UPPER;
	public static final String STR_I_UPPER;
	public static final String STR_J_UPPER;
	public static final String STR_K_UPPER;
	public static final String STR_L_UPPER;
	public static final String STR_M_UPPER;
	public static final String STR_N_UPPER;
	public static final String STR_O_UPPER;
	public static final String STR_P_UPPER;
	public static final String STR_Q_UPPER;
	public static final String STR_R_UPPER;
	public static final String STR_S_UPPER;
	public static final String STR_T_UPPER;
	public static final String STR_U_UPPER;
	public static final String STR_V_UPPER;
	public static final String STR_W_UPPER;
	public static final String STR_X_UPPER;
	public static final String STR_Y_UPPER;
	public static final String STR_Z_UPPER;
	
	public static final String STR_AB;
	public static final String STR_BB;
	public static final String STR_CB;
	public static final String STR_DB;
	public static final String STR_EB;
	public static final String STR_FB;
	public static final String STR_GB;
	public static final String STR_HB;
	public static final String STR_IB;
	public static final String STR_JB = StringConstants.decodeChars(StringConstants.encodeChars(""));
	public static final String STR_KB;
	/**
	 * These two are compile-time constants that skip the transform, so the compiler copies their
	 * values into every class that reads them; changing one means recompiling those callers.
	 */
	public static final String STR_LB = "";
	public static final String STR_MB = "";
	public static final String STR_NB;
	public static final String STR_OB;
	public static final String STR_PB;
	public static final String STR_QB;
	public static final String STR_RB;
	
	/**
	 * Zero-length array, so although Java arrays are mutable it has no element that a holder could
	 * change.
	 */
	public static final char[] EMPTY_CHARS = new char[]{};
	
	/**
	 * Compile-time int constant that the compiler inlines into reading classes, like STR_LB and
	 * STR_MB, so callers must be recompiled after a change.
	 */
	public static final int MAX_ITEMS = 100; 
	
	public static final int DEFAULT_CAPACITY = 16;
	
	public static final String STR_VB;
	public static final String STR_WB;
	
	static {
		// Single-literal fields are assigned first; their order among themselves does not matter
		// because none reads another, but every one that the concatenations below read must come
		// before those concatenations.
		STR_M = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_S = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_P_UPPER = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_T_UPPER = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_A = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_BB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_L_UPPER = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_OB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_L = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_PB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_WB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_Z_UPPER = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_HB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_F_UPPER = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_IB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_EB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_T = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_FB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_R_UPPER = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_AB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_Q = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_N_UPPER = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_GB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_KB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_J_UPPER = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_X = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_VB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_R = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_B = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_D_UPPER = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_P = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_H_UPPER = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_DB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_CB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_H = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_Z = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_NB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_C = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_B_UPPER = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_O = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_F = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_D = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_V_UPPER = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_E = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_X_UPPER = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_V = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_QB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_RB = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_K = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_J = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_G = StringConstants.decodeChars(StringConstants.encodeChars(""));
		STR_I = StringConstants.decodeChars(StringConstants.encodeChars(""));
		// The prefix depends on STR_B: if STR_B equals the empty string the prefix is empty,
		// otherwise a separately transformed literal is used; either way STR_E is appended, so
		// STR_B and STR_E must already be assigned.
		STR_U = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_E;
		STR_W = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_F;
		STR_Y = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_G;
		STR_A_UPPER = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_H;
		STR_C_UPPER = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_I;
		STR_E_UPPER = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_J;
		STR_G_UPPER = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_K;
		STR_I_UPPER = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_L;
		STR_K_UPPER = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_M;
		STR_M_UPPER = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_N;
		STR_O_UPPER = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_O;
		STR_Q_UPPER = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_Q;
		STR_S_UPPER = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_R;
		STR_U_UPPER = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_S;
		STR_W_UPPER = (STR_B.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_T;
		// Unlike the lines above, the prefix test here reads STR_D and the appended suffix is
		// STR_P; both are assigned earlier in the block.
		STR_Y_UPPER = (STR_D.equals("") ? "" : StringConstants.decodeChars(StringConstants.encodeChars(""))) + STR_P;
	}
	
	// First pass: single-character strings get an extra XOR on their only char
	private static final char[] encodeChars(final String chars) {
		// toCharArray returns a newly allocated array, so the in-place changes here and in
		// decodeChars never touch the literal itself.
		final char[] cs = chars.toCharArray();
		// Empty and multi-character inputs come back unchanged; for a one-character input the XOR
		// with 'z' comes first, and decodeChars then applies its own key char at index 0, so that
		// char is XORed with 'z' and then with ']'.
		if (cs.length == 1){
			// The cast is needed because ^ on two chars yields an int.
			cs[0] = (char) (cs[0] ^ 'z');
		}
		return cs;
	}
	
	// Second pass: XOR each char with a repeating five-char key
	private static final String decodeChars(final char[] cs) {
		// s holds the length once; an empty array skips the loop and yields a zero-length String.
		for(int i=0,s=cs.length;i<s;i++){
	        char b;
	        // The key repeats every five positions: index 7 gives 7 % 5 = 2 and uses 'O', index 4
	        // falls to the default 'z', and index 10 starts over at ']'.
	        switch(i%5){
		        case 0: b=']';break;
		        case 1: b='i';break;
		        case 2: b='O';break;
		        case 3: b='g';break;
		        default: b='z';
	        }
	        // Writes back into the array it was given; each caller passes the fresh copy from
	        // encodeChars, so no shared array is altered.
	        cs[i] = (char) (cs[i] ^ b);
		}
		// intern returns the JVM's canonical instance, so fields assigned directly from
		// decodeChars whose results are equal share one String object.
		return new String(cs).intern(); 
	}
}
