package com.lorsatia.core;

/**
 * A stage of a comparison pipeline; its {@code toString()} names it in messages and traces.
 */
public interface PipelineStage extends ErrorSource {
}
