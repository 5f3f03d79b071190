/*
 * Abstract Thread holding a NodeDiffEngine, input and output XdmNodes and a captured
 * TransformException; the protected fields allow subclasses to set results that the getters
 * return.
 */
package com.lorsatia.transform;

import com.lorsatia.comparator.NodeDiffEngine;

import net.sf.saxon.s9api.XdmNode;

abstract class TransformThread extends Thread {
    protected XdmNode input = null;
    protected XdmNode output = null;
    protected TransformException error = null;
    final NodeDiffEngine pipeline;

    TransformThread(NodeDiffEngine pipe) {
        super();
        pipeline = pipe;
    }

    public TransformException getError() { return error; }

    public XdmNode getOutput() { return output; }
}
