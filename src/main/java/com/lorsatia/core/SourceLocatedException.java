/*
 * Exception tagged with a label and, optionally, with an ErrorSource and an index that locate the
 * failure.
 */
package com.lorsatia.core;

public class SourceLocatedException extends XmlBaseException {
	
	private static final long serialVersionUID = 1L;
	private final String label;
	private final ErrorSource source;
	private final int index;
	/**
	 * Sentinels used by the two shorter constructors: index -1 and a null source mean no location
	 * was given, so check getIndex for -1 before using it.
	 */
	private final int defaultIndex = -1;
	private final ErrorSource defaultSource = null;
	

	public SourceLocatedException(String message, Throwable cause, String label){
		super(message, cause);
		this.label = label;
		this.index = defaultIndex;
		this.source = defaultSource;
	}
	
	public SourceLocatedException(String message,  String label){
		super(message);
		this.label = label;
		this.index = defaultIndex;
		this.source = defaultSource;
	}
	
	/**
	 * Only this constructor records a location; note the argument order is label, index, then
	 * source.
	 */
	public SourceLocatedException(String message, Throwable cause, String label, int index, ErrorSource source){
		super(message, cause);
		this.label = label;
		this.source = source;
		this.index = index;
	}
	
	public String getLabel() {return label;}
	public ErrorSource getSource() {return source;}
	public int getIndex() {return index;}
}
