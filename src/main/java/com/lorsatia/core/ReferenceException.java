/*
 * Exception that records the Class involved as its reference type; its only constructor needs a
 * message, a cause and that type.
 */
package com.lorsatia.core;

public class ReferenceException extends XmlBaseException {
	
	private static final long serialVersionUID = 1L;
	private final Class<?> referenceType;

	public ReferenceException(String message, Throwable cause, Class<?> referenceType){
		super(message, cause);
		this.referenceType = referenceType;
	}
	
	public Class<?> getReferenceType() {return referenceType;}
}
