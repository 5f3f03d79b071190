package com.lorsatia.transform;

import com.lorsatia.core.PipelineStage;

/**
 * An exception that carries an error code in addition to its location and
 * {@link PipelineStage pipeline stage context}.
 */
public class ErrorCodeException extends com.lorsatia.core.SourceLocatedException {

	private static final long serialVersionUID = 1L;

	private final String code;

	protected ErrorCodeException(String message, Throwable t, String uri, String errorCode, PipelineStage context, int line) {
        super(message, t, uri, line, context);
		code=errorCode;
	}
	
	protected ErrorCodeException(String message, String uri, String errorCode, PipelineStage context, int line) {
        super(message, null, uri, line, context);
		code=errorCode;
	}

	/**
	 * Get the error code associated with this exception.
	 */
	public String getCode() {
		return code;
	}

}
