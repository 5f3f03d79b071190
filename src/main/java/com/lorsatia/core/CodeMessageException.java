package com.lorsatia.core;

public class CodeMessageException extends LegacyException {
	
	private static final long serialVersionUID = 1L;
	private final String code;
	private final String message;
	
	/**
	 * Constructor for the exception with a cause.
	 * It calls the super-constructor and fills in the fields.
	 * @param messageDescription	a stated reason for the exception
	 * @param cause		the underlying cause
	 * @param code		the first problem
	 * @param message	the second problem
	 */
	public CodeMessageException (String messageDescription, Throwable cause, String code, String message) {
		super(messageDescription, cause);
		this.code = code;
		this.message = message;
	}
	
	public CodeMessageException (String messageDescription, String code, String message) {
		super(messageDescription);
		this.code = code;
		this.message = message;
	}
	
	public String getCode() {return code;}
	public String getMessageText() {return message;}
}
