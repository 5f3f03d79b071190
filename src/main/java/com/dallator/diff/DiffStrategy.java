package com.dallator.diff;

import java.io.InputStream;

/**
 * All diff strategies should implement from this class as they implement diff method
 */

public interface DiffStrategy {

	/**
	 * Set config
	 * 
	 * @param key
	 * @param value
	 */
	public void setConfig(String key, Object value);

	/**
	 * diff two document with string format
	 * 
	 * @param src
	 * @param target
	 * @throws Exception
	 */
	public String diff(String src, String target) throws Exception;

	/**
	 * diff two documents with InputStream format
	 * 
	 * @param src
	 * @param target
	 * @throws Exception
	 */
	public String diff(InputStream src, InputStream target) throws Exception;
	
	/**
	 * This method is used to filter the content from XHTML/HTML documents
	 */
	public void setIgnoreContentFilter (String s);

}
