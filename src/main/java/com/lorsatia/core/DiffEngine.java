package com.lorsatia.core;

import com.lorsatia.comparator.NodeDiffEngine;

/**
 * The pipelined comparator under the name the Saxon extension functions use.
 */
public class DiffEngine extends NodeDiffEngine {
}
