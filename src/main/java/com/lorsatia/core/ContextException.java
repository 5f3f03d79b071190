/*
 * Legacy exception that carries a context string beside its message, read back through getContext.
 */
package com.lorsatia.core;

/**
 * Exception carrying an optional context string.
 */
public class ContextException extends LegacyException {
  
	private static final long serialVersionUID = 1L;
	
	private final String context; 
	
	public ContextException (String message, String context) {
		super(message);
		this.context = context;
	}
	
	/**
	 * The one-argument form stores a null context, so callers of getContext must allow for null.
	 */
	public ContextException (String message) {
    super(message);
    this.context = null;
  }
	
	public String getContext() {return context;}
  
}
