/*
 * Exception that carries a string key and a boolean flag beside its message or cause; each of the
 * three constructors sets both fields.
 */
package com.lorsatia.core;

public class FlagException extends XmlBaseException {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Public and non-final, like flag below, so code may reassign them after construction; getKey
	 * and isFlag return the current values.
	 */
	@Deprecated
	public String key;
	
	@Deprecated
	public boolean flag;

	public FlagException(String message, Throwable cause, String key, boolean flag){
		super(message, cause);
		this.key = key;
		this.flag = flag;
	}
	
	public FlagException(String message, String key, boolean flag){
		super(message);
		this.key = key;
		this.flag = flag;
	}
	
	public FlagException(Throwable cause, String key, boolean flag){
		super(cause);
		this.key = key;
		this.flag = flag;
	}

	public String getKey() {return key;}
	public boolean isFlag() {return flag;}
}
