package com.dallator.diff;

import java.util.HashMap;
import java.util.Map;

/**
 * All diff strategies should extend from this class
 */

public abstract class AbstractDiffStrategy implements DiffStrategy {

	/**
	 * Created lazily by setConfig, so it stays null until the first entry is stored; getConfig
	 * must handle that.
	 */
	protected Map<String, Object> config;
	// ignore content filter
	protected String filterContent =  null;

	public AbstractDiffStrategy() {
		super();
	}

	@Override
	public void setConfig(String key, Object value) {
		if (null == config) {
			config = new HashMap<String, Object>();
		}
		config.put(key, value);
	}
	
	public Object getConfig(String key) {
		// Returns null both when nothing was ever set and when the key is absent.
		if (null == config || 0 == config.size()) {
			return null;
		}
		return config.get(key);
	}
	
	/**
	 * This method is used to filter the unnecessary content from XHTML/HTML documents
	 */
	@Override
	public void setIgnoreContentFilter (String s) {
		filterContent = s;
	}

}
