/*
 * XmlBaseException subtype with no fields of its own; its constructors forward a message, a cause
 * or both unchanged.
 */
package com.lorsatia.core;

public class GeneralException extends XmlBaseException {
	
	private static final long serialVersionUID = 1L;

	public GeneralException(String msg, Throwable t)
		{ super(msg, t); }
	public GeneralException(String msg)
		{super(msg);}
	
	public GeneralException(Throwable t)
		{super(t);}
}
