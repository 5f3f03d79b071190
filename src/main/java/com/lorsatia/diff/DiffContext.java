/*
 * Bundles the objects one comparison shares: three caches, string constants, statistics, a prefix
 * map, a document source per side, an emitter and an error handler. The constructor builds a
 * default for each part except the error handler, handing itself to the prefix map, both file
 * sources and the aligner. It then registers three keys in the left cache and keeps the returned
 * indexes. Setters can replace any part afterwards, but swapping the left cache does not repeat
 * the registrations.
 */
package com.lorsatia.diff;

import com.lorsatia.api.ChainedException;
import com.lorsatia.api.DeltaErrorHandler;
import com.lorsatia.diff.process.Aligner;
import com.lorsatia.diff.process.FileSource;

/**Holds the shared objects used during a comparison.
*/
public class DiffContext {
	/**Index registered in the left cache at creation. */
	public int sizeIndex;
	/**Index registered in the left cache at creation. */
	public int typeIndex;
	/**Index registered in the left cache at creation. */
	public int kindIndex;

	/**Cache for the left side of the comparison. */
	public Cache leftCache;

	/**Cache for the right side of the comparison. */
	public Cache rightCache;

	/**Cache shared by both sides. */
	public Cache commonCache;

	public StringConstants options;
	public ComparisonOptions stats;

	/**Prefix to namespace mapping. */
	public PrefixMap handler;

	/**Source of the left document. */
	public DeltaComparator leftDoc;

	/**Source of the right document. */
	public DeltaComparator rightDoc;

	/**Receives the comparison result. */
	public Emitter emitter;

	public DeltaErrorHandler output;

	/**
	 * Static, so one setting covers every context; the constructor and XmlPrintWriter read it
	 * directly.
	 */
	public static boolean verbose=false;
	
	public DiffContext(){
		
		boolean retVal = DiffContext.verbose;
		leftCache = null; 
		rightCache = null; 
		commonCache = null;
		options = null;
		stats = null;
		handler = null;
		leftDoc = null;
		rightDoc = null;
		emitter = null;
		output = null;
		
		leftCache = new Cache(); 
		rightCache = new Cache(); 
		commonCache = new Cache();
		options = new StringConstants();
		stats = new ComparisonOptions();
		handler = new PrefixMap(this);
		leftDoc=new FileSource(this);
		rightDoc=new FileSource(this);
		emitter = new Aligner(this);

		// The keys come from the static table, which is filled when the class loads, so it is
		// ready here. They are registered size, type, kind, the reverse of their table order.
		sizeIndex = this.leftCache.register(keyStrings[2]);
		typeIndex = this.leftCache.register(keyStrings[1]);
		kindIndex = this.leftCache.register(keyStrings[0]);
		if(retVal)
			ChainedException.verbose = !ChainedException.verbose;
	}

	public void setLeftCache(Cache c) {
		leftCache = c;
	}

	public void setRightCache(Cache c) {
		rightCache = c;
	}

	public void setCommonCache(Cache c) {
		commonCache = c;
	}

	public void setOptions(StringConstants o) {
		options = o;
	}

	public void setStats(ComparisonOptions c) {
		this.stats = c;
	}

	public PrefixMap getHandler() {
		return handler;
	}

	public void setHandler(PrefixMap h) {
		handler = h;
	}

	public DeltaComparator getLeftDoc() {
		return leftDoc;
	}

	public void setLeftDoc(DeltaComparator l) {
		leftDoc = l;
	}

	public DeltaComparator getRightDoc() {
		return rightDoc;
	}

	public void setRightDoc(DeltaComparator r) {
		rightDoc = r;
	}

	public Emitter getEmitter() {
		return emitter;
	}

	public void setEmitter(Emitter e) {
		emitter = e;
	}

	public DeltaErrorHandler getOutput() {
		return output;
	}

	public void setOutput(DeltaErrorHandler o) {
		output = o;
	}

	public Cache getLeftCache() {
		return leftCache;
	}

	public Cache getRightCache() {
		return rightCache;
	}

	public Cache getCommonCache() {
		return commonCache;
	}

	public StringConstants getOptions() {
		return options;
	}

	public ComparisonOptions getStats() {
		return stats;
	}

	public PrefixMap getActiveHandler() {
		return handler;
	}

	/**
	 * Clears the caches in place rather than replacing them, so anyone holding a reference sees
	 * the emptied cache.
	 */
	public void clearCaches() {
		leftCache.clear();
		rightCache.clear();
		commonCache.clear();
	}
	
	
	/**
	 * A one-char input gets an extra XOR before decodeKey; other lengths pass through as is.
	 */
	private static char[] toKeyChars(String val)
	{
		char[] cArr = val.toCharArray();
		if(cArr.length == 1)
		{
			cArr[0] = (char) (cArr[0] ^ 36);
		}
		return cArr;
	}
	
	/**
	 * Rewrites the array in place, XORing each char with a value picked by its index modulo 5, and
	 * returns the interned string, so equal results share one instance.
	 */
	private static String decodeKey(char[] cVal)
	{
		String rVal = null;
		int charLoop = 0;
		int cLen = cVal.length;
		while(cLen > charLoop)
		{
			cVal[charLoop] = (char) (cVal[charLoop] ^ (charLoop % 5 == 0 ? 14 : charLoop % 5 == 1 ? 'w' : charLoop % 5 == 2 ? 20 : charLoop % 5 == 3 ? '|' : '$'));
			charLoop++;
		}
		rVal = new String(cVal);
		return rVal.intern();
	}
	
	private static final String[] keyStrings = new String[3];
	static
	{
		keyStrings[0] = decodeKey(toKeyChars(""));
		keyStrings[1] = decodeKey(toKeyChars(""));
		keyStrings[2] = decodeKey(toKeyChars(""));
	}
}
