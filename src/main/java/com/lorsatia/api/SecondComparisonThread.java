/*
 * Builds the right tree of a comparison on its own thread: it takes the session's right document,
 * has it compare the given source, rejects a status above the limit, then passes the result to the
 * comparator's handleResult. It writes the comparator's secondResult field, which runParallel
 * reads only after join. No CodedException or Error leaves run; each is stored in the holder for
 * the joining thread to rethrow.
 */
package com.lorsatia.api;

import javax.xml.transform.Source;

class SecondComparisonThread extends Thread {
    final Source source;
    final int limit;
    final boolean strict;
    final ThreadErrorHolder holder;
    final XmlComparator outer;

    SecondComparisonThread(XmlComparator xmlComparator, Source s, int l, boolean b, ThreadErrorHolder e) {
        outer = xmlComparator;
        this.source = s;
        this.limit = l;
        this.strict = b;
        this.holder = e;
    }

    @Override
    public void run() {
        outer.secondResult = outer.session.getRightDoc();
        outer.secondResult.setEnabled(false);
        try {
            outer.secondResult.compare(source, outer.errorHandler, outer.properties);
            // A limit of -1 turns the check off; with a limit of 10, a status of 11 is reported
            // and thrown as a RightPositioned PositionedException, which the catch below records.
            if (limit != -1 && outer.secondResult.getStatus() > limit) {
                PositionedException rpe = new PositionedException(limit, outer.secondResult.getStatus(), outer.secondResult.getRoot().getLabel());
                outer.session.getOutput().report(rpe);
                throw rpe;
            }
            outer.handleResult(outer.secondResult, strict);
        }
        catch (CodedException e) {
            holder.record((Throwable)e);
        }
        catch (Error e) {
            holder.record((Throwable)e);
        }
    }
}
