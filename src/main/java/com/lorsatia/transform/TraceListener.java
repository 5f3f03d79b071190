package com.lorsatia.transform;

import com.lorsatia.core.PipelineStage;

/**
 * A simple interface that can be used to inform an object
 * of various points in a pipeline run.
 */
public interface TraceListener {

    /**
     * A method called just before a XML Stage is started
     * @param phase The stage that is starting
     * @param item The index of the XML Stage (item) starting
     * @param detail Further information about the XML Stage (item) that is invoked.
     */
    public void itemStarted(PipelineStage phase, int item, String detail);

    /**
     * Called sometime after itemStarted
     * @param phase The stage that is finished
     * @param item The index of the XML Stage (item) finished
     * @param detail Further information about the XML Stage (item) that is invoked.
     * @param startTime Time in nanoseconds when this XML stage 
     * started
     * @param endTime Time in nanoseconds when this XML stage 
     * finished.
     */
    public void itemFinished(PipelineStage phase, int item, String detail, long startTime, long endTime);

   /**
    * Called just before a pipeline stage is started
    * @param context the stage that is starting
    */
    public void stageStarted(PipelineStage context);

    /**
     * Called just after a pipeline stage has finished
     * @param context the stage that is finished.
     * @param startTime the time in nanoseconds when the stage
     * started.
     * @param endTime the time in nanoseconds when the stage
     * finished.
     */
    public void stageFinished(PipelineStage context, long startTime, long endTime);

    /**
     * Called before the run has started
     */
    public void runStarted();

    /**
     * Called after the run has finished
     * @param startTime the time in nanoseconds when the run
     * started.
     * @param endTime the time in nanoseconds when the run
     * finished.
     */
    public void runFinished(long startTime, long endTime);

    /**
     * Called when the run (and any needed compilation) has finished
     */
    public void runEnded();

    /**
     * Called after the compilation phase has been completed.
     */
    public void compileFinished(long startTime, long endTime);



}
