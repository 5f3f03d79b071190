package com.lorsatia.transform;

import com.lorsatia.core.PipelineStage;

/**
 * CompileException carries context about a transformation failure during the compilation phase.
 * 
 * <p>It provides a {@code getContext} method,
 * returning a reference to the {@link PipelineStage pipeline stage context} that identifies which part
 * of the pipeline experienced the problem.</p>
 * <p>
 * The exception's {@link Throwable#getCause() Cause} may give more information about what 
 * has gone wrong.
 * </p>
 */
public class CompileException extends TransformException {

	private static final long serialVersionUID = 1L;

	private final PipelineStage context;

    

    public CompileException(String message, Throwable cause, PipelineStage context) {
        super(message, cause);
        this.context = context;
    }

    public PipelineStage getContext() {
        return context;
    }

}
