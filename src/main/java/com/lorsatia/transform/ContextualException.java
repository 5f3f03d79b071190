package com.lorsatia.transform;

import com.lorsatia.core.PipelineStage;

/**
 * Extends the {@link TransformException} class by carrying context about a transformation 
 * failure: the {@link PipelineStage context} of the pipeline stage in which it occurred.
 * <p>
 * The exception's {@link TransformException#getMessage() getMessage} method will return 
 * a diagnostic as to why the exception was raised.
 * The ContextualException's context value can be used to identify the part of the configured
 * pipeline associated with the failure.</p>
 */
public abstract class ContextualException extends TransformException {

	private final PipelineStage context;

	public ContextualException(String message, Throwable t, PipelineStage context) {
		super(message, t);
		this.context = context;
	}

	public PipelineStage getContext() {
		return context;
	}
}
