package com.dallator.diff;

import com.dallator.diff.filter.XhtmlDiffStrategy;

import java.io.InputStream;

/**
 *	DiffEngine is used to compare two documents (src and target) by means of a DiffStrategy.
 *  If no strategy has been set, the default strategy is used.
 */
public class DiffEngine {
	// DiffStrategy used by DiffEngine
	private DiffStrategy strategy;

	private static String version = "0.0.1";

	/**
	 *  diff mode - CharacterCompare
	 */
	public static final String CHARACTER_COMPARE_MODE = "CharacterCompare";
	/**
	 * Same value as CHARACTER_COMPARE_MODE, so either constant selects the same mode.
	 */
	public static final String CharacterCompareMode = "CharacterCompare";

	/********************************************************************************
	 * 
	 * Constructors
	 * 
	 ********************************************************************************/
	
	public DiffEngine() {
	}

	/********************************************************************************
	 * 
	 * Helper methods
	 * 
	 ********************************************************************************/
	
	/**
	 *  return DefaultStrategy, which is XhtmlDiffStrategy currently
	 */
	protected DiffStrategy getDefaultStrategy() {
		// A new instance on each call, so the caller keeps the result in the strategy field to
		// hold on to its config.
		return new XhtmlDiffStrategy();
	}

	/**
	 * set Strategy
	 * 
	 * @param strategy
	 */
	public void setStrategy(DiffStrategy strategy) {
		this.strategy = strategy;
	}

	/**
	 * Passes a config entry to the strategy
	 * 
	 * @param key
	 * @param value
	 */
	public void setConfig(String key, Object value) {
		// Creates the default strategy first so config set before any setStrategy call is not
		// lost; a later setStrategy replaces that strategy and drops its config.
		if (null == strategy) {
			strategy = getDefaultStrategy();
		}
		strategy.setConfig(key, value);
	}

	/**
	 * This method is used to diff two documents with string format
	 * 
	 * @param src
	 * @param target
	 * @throws Exception
	 */
	public String diff(String src, String target) throws Exception {
		// Lazily falls back to the default strategy so diff works even if setStrategy was never
		// called.
		if (null == strategy) {
			strategy = getDefaultStrategy();
		}
		return strategy.diff(src, target);
	}

	/**
	 * This method is used to diff two documents with InputStream format
	 * 
	 * @param src
	 * @param target
	 * @throws Exception
	 */
	public String diff(InputStream src, InputStream target) throws Exception {
		if (null == strategy) {
			strategy = getDefaultStrategy();
		}
		return strategy.diff(src, target);
	}
	
	/**
	 * getVersion
	 */
	public static String getVersion() {
		return version;
	}
	
	/********************************************************************************
	 * 
	 * Main method
	 * 
	 ********************************************************************************/
	
	public static void main(String args[]) throws Exception {
	    System.out.println("Diff Engine version: "+getVersion());		
	}
	
	/**
	 * This method is used to filter the unnecessary content from XHTML/HTML documents
	 */
	public void setIgnoreContentFilter (String s) {
		// Same lazy default as setConfig; the filter belongs to the current strategy and is lost
		// if setStrategy is called afterwards.
		if (null == strategy) {
			strategy = getDefaultStrategy();
		}
		strategy.setIgnoreContentFilter(s);
	}
}
