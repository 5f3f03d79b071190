/*
 * Turns the start and end events of a comparison, its stages, passes and result into log calls on
 * one sink. Starts are logged as fine entries and ends as info entries, with a line counter raised
 * by each start and a column counter raised by each end, so both count events over the handler's
 * whole life.
 */
package com.lorsatia.c.config;

import com.lorsatia.logging.LogSink;
import com.lorsatia.comparator.NodeDiffEngine;
import com.lorsatia.comparator.ProgressListener;
import com.lorsatia.core.Stage;

/**
 * Forwards the progress events of a comparison to a log sink.
 * @see ProgressListener
 *
 */
public class LoggingHandler implements ProgressListener {

	private LogSink output;
	private int lineNo = 0;
	private int colNo = 0;
	private final float scale;

	/**
	 * The sink's indent is set to the engine's stage count when the handler is made.
	 */
	public LoggingHandler(LogSink logger, NodeDiffEngine diffEngine) {
		output = logger;
		int stageCount = diffEngine.getStageCount();
		scale = stageCount;
		logger.setIndent(stageCount);
	}

	/**
	 * For comparison start, stage start, stage finish the calls get (line, column) of (1,0),
	 * (2,0), then (2,1): an end reuses the line of the last start.
	 */
	private void beginEvent(String message) {
		output.logFine(++lineNo, colNo, message);
	}

	private void endEvent(String message) {
		output.logInfo(lineNo, ++colNo, message);
	}
	
	private static final String[] messages = {decodeXor(toXorChars("")),
		decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), 
		decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
		decodeXor(toXorChars("")) };
	
	public void comparisonStarted() {beginEvent(messages[7]);}

	public void comparisonFinished(long total, long count) {endEvent(messages[4]);}

	
	public void stageStarted(Stage engine) {beginEvent(messages[0] + engine);}
	
	public void stageFinished(Stage engine, long total, long count) {
		endEvent(messages[5] + engine);}
	
	/**
	 * The pass number is appended right after the stage's string form.
	 */
	public void passStarted(Stage engine, int pass, String description) {
		beginEvent(messages[1] + engine + pass);}

	public void passFinished(Stage engine, int pass, String description, long total, long count) {
		endEvent(messages[3] + engine + pass);}

	public void resultStarted() {beginEvent(messages[2]);}

	public void resultFinished(long total, long count) {endEvent(messages[6]);}
	
	private static char[] toXorChars(String input) {
		char[] carray = input.toCharArray();
		if (carray.length == 1) carray[0] = (char) (38 ^ carray[0]);
		return carray; 
	}
	private static String decodeXor(char[] carray) {
		for (int i = 0, l = carray.length; i < l; i++) {
			carray[i] = (char) (carray[i] ^ (i % 5 == 0 ? 58 : (i % 5 == 1 ? 39 : (i % 5 == 2 ? 38 :  
					(i % 5 == 3 ? 78 : 38)))));
		} return (new String(carray)).intern();
	}
}
