package com.lorsatia.core;

/**
 * A stage of a pipelined comparison, as its progress events name it.
 */
public interface Stage extends PipelineStage {
}
