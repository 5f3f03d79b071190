package com.lorsatia.transform;

import com.lorsatia.core.PipelineStage;

/**
 * NamedLocationException reports errors with a location.
 * The location is described as a line number
 * and a name, such as an element name.
 */
public class NamedLocationException extends ContextualException {

	private static final long serialVersionUID = 1L;

	private final String location;
	private final int line;

	public NamedLocationException(String message, Throwable t, PipelineStage context, int line, String location) {
		super(message, t, context);
		this.line = line;
		this.location = location;
	}
	
	
	/**
	 * Get the element name or attribute name of the problem.
	 */
	public String getLocation() {
		return location;
	}
	
	/**
	 * Get the line number of the error.
	 */
	public int getLine() {
		return line;
	}
	
	



}
