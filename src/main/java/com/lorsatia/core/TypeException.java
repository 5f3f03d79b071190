/*
 * Exception that names the Class involved in a type problem; the type field is public and
 * non-final, so getType returns whatever is stored at the time.
 */
package com.lorsatia.core;

public class TypeException extends XmlBaseException {
	
	private static final long serialVersionUID = 1L;
	
	@Deprecated
	public Class<?> type;

	public TypeException(String message, Throwable cause, Class<?> type){
		super(message, cause);
		this.type = type;
	}
	
	public TypeException(String message, Class<?> type){
		super(message);
		this.type = type;
	}

	public Class<?> getType() {return type;}
}
