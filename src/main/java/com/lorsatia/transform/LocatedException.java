package com.lorsatia.transform;

import com.lorsatia.core.PipelineStage;

/**
 * LocatedException reports errors with a location.
 * The location is described as a line and a column.
 */
public class LocatedException extends ContextualException {

	private static final long serialVersionUID = 1L;

	@Deprecated
	public final int line;
	@Deprecated
	public final int column;

	public LocatedException(String message, Throwable t, PipelineStage context, int line, int column) {
		super(message, t, context);
		this.line = line;
		this.column = column;
	}
	
	
	/**
	 * Get the line number of the error.
	 */
	public int getLine() {
		return line;
	}
	
	/**
	 * Get the column of the error.
	 */
	public int getColumn() {
		return column;
	}
}
