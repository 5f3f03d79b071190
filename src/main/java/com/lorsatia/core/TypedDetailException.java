/*
 * Exception that reports a type mismatch through an expected type, an optional actual type and a
 * detail string, built with a message, a cause or both.
 */
package com.lorsatia.core;

public class TypedDetailException extends XmlBaseException {
	
	private static final long serialVersionUID = 1L;

	/**
	 * These three fields are public and non-final; the getters read their current values.
	 */
	@Deprecated
	public Class<?> expectedType;
	
	@Deprecated
	public Class<?> actualType;
	
	@Deprecated
	public String detail;
	
	public TypedDetailException(String message, Throwable cause, String detail, Class<?> expectedType, Class<?> actualType){
		super(message, cause);
		this.detail = detail;
	  this.expectedType = expectedType;
	  this.actualType = actualType;
	}
	
	/**
	 * This form takes no actual type and stores null for it, so getActualType can return null.
	 */
	public TypedDetailException(String message, String detail, Class<?> expectedType){
		super(message);
		this.detail = detail;
	  this.expectedType = expectedType;
	  this.actualType = null;
	}
	
	public TypedDetailException(String message, String detail, Class<?> expectedType, Class<?> actualType){
		super(message);
		this.detail = detail;
	  this.expectedType = expectedType;
	  this.actualType = actualType;
	}
	
	/**
	 * Built from the cause alone, with no message string of its own.
	 */
	public TypedDetailException(Throwable cause, String detail, Class<?> expectedType, Class<?> actualType){
		super(cause);
		this.detail = detail;
	  this.expectedType = expectedType;
	  this.actualType = actualType;
	}
	
	public Class<?> getExpectedType(){return expectedType;}
	
	public Class<?> getActualType(){return actualType;}
	
	public String getDetail(){return detail;}
	
}
