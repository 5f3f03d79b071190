/*
 * Exception that holds a text detail string beside its message or cause.
 */
package com.lorsatia.core;

public class TextException extends XmlBaseException {
	
	private static final long serialVersionUID = 1L;
	@Deprecated
	public String text;
	
	public TextException(String message, Throwable cause, String text){
		super(message, cause);
		this.text = text;
	}
	
	public TextException(String message, String text){
		super(message);
		this.text = text;
	}

	/**
	 * The detail argument goes into the same text field the other constructors fill, so getText
	 * returns it.
	 */
	public TextException(Throwable cause, String detail){
		super(cause);
		this.text = detail;
	}
	
	public String getText() {return text;}
	
}
