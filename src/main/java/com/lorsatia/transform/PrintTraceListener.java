/*
 * Implements the trace callbacks by writing a line for each finished run, compile phase, stage and
 * item. The start callbacks and runEnded do nothing. Each finished callback builds a message from
 * a label in a static array and passes it, with the start and end times, to writeTiming. The
 * detailed flag decides whether writeTiming prints the times or only the message.
 */
package com.lorsatia.transform;

import com.lorsatia.core.PipelineStage;

import java.io.PrintWriter;

/**
 * A simple trace listener class.
 * This class will print simple timing statistics to standard error.
 * <p>
 * The statistics are collected in nanoseconds (billionths of a second) 
 * and printed in milliseconds (thousandths of a second). 
 * </p>
 */
public class PrintTraceListener implements TraceListener {

    /**
     * Autoflush is on, so each println is written straight through to System.err.
     */
    private PrintWriter out = new PrintWriter(System.err,true);
    /**
     * detailed selects the timed format in writeTiming, and includeDetail adds the item name in
     * itemFinished; both default to true and have setters.
     */
    private boolean detailed = true;
    private boolean includeDetail = true;

    // Separators and labels used in the trace output
    private static final String[] labels =
        { xorDecode(toChars("")),
          xorDecode(toChars("")),
          xorDecode(toChars("")),
          xorDecode(toChars("")),
          xorDecode(toChars("")),
          xorDecode(toChars("")),
          xorDecode(toChars("")),
          xorDecode(toChars("")) };

    public PrintTraceListener() { }

    public PrintTraceListener(boolean detailed, boolean includeDetail) {
    	this.detailed=detailed;
        this.includeDetail=includeDetail;
    }

    public void setDetailed(boolean detailed) {
        this.detailed=detailed;
    }

    public void setIncludeDetail(boolean includeDetail) {
        this.includeDetail=includeDetail;
    }

    /**
     * The times are divided by 1,000,000 with integer division, turning nanoseconds into whole
     * milliseconds, so 2,750,000 ns prints as 2. The start and end values themselves are printed,
     * not the difference between them.
     */
    private void writeTiming(String msg, long start, long end) {
        if (detailed) {
            out.print(msg);
            out.print(labels[2]);
            out.print(start/1000000);
            out.print(labels[1]);
            out.print(end/1000000);
            out.println(labels[0]);
            // When TransformException.debugLevel is non-zero, the message is printed a second time
            // on its own line.
            if (TransformException.debugLevel!=0) { 
                out.println(msg); 
            }
        } else {
            // Without detailed, only the message is printed and both times are dropped.
            out.println(msg);
        }
        out.flush();
    }


    public void runEnded() {
    }

    public void runFinished(long start, long end) {
        writeTiming(labels[5], start, end);
    }

    public void runStarted() {
    }

    /**
     * The message joins a label, the stage's toString and the item index; the item name is added
     * only when includeDetail is set.
     */
    public void itemFinished(PipelineStage stage, int i, String itemName, long start, long end) {
        String msg = labels[7] + stage.toString() + "" + i + "";
        if (includeDetail) { msg+= labels[6] + itemName + ""; }
        writeTiming(msg, start, end);
    }

    public void itemStarted(PipelineStage stage, int i, String itemName) {
    }

    public void stageFinished(PipelineStage stage, long start, long end) {
        writeTiming(labels[4]+ stage.toString(), start, end);
    }

    public void stageStarted(PipelineStage stage) {
    }

    public void compileFinished(long start, long end) {
        writeTiming(labels[3], start, end);
    }

    /**
     * Copies the string into a new char array; when the input has exactly one character, that
     * character is also XORed with 'c'.
     */
    private static char[] toChars (String in) {
       char[] buf = in.toCharArray();
       if (buf.length == 1) { buf[0] ^= 'c'; }
       return buf; 
    }

    // Decodes an obfuscated string literal
    private static String xorDecode(char[] buf) {
       for(int i = 0, len = buf.length; i < len; i++) {
           int key;
           // The key cycles through five values by index, and each character is XORed in place in
           // the array passed in.
           switch (i % 5) {
               case 0: key = 16; break;
               case 1: key = 18; break;
               case 2: key = 62; break;
               case 3: key = 48; break;
               default: key = 99; break;
           }
           buf[i] ^= key;
       }
       return new String(buf).intern();
    }

}
