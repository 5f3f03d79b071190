package com.lorsatia.transform;

/**
 * An exception to report that an error has occurred for some known, or partially known cause.
 */

public class TaggedException extends com.lorsatia.core.LegacyException {

	private static final long serialVersionUID = 1L;
	private final String detail;
	
	protected TaggedException(String msg, String tag) {
		super(msg);
		detail = tag;
	}
	
	protected TaggedException(String message, Throwable t, String tag) {
		super(message, t);
		detail = tag;
	}
	
	public String getDetail() {
		return detail;
	}

}
