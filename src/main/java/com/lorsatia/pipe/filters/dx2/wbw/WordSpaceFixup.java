package com.lorsatia.pipe.filters.dx2.wbw;

/**
 * Deprecated.
 * @deprecated
 *
 */
@Deprecated
public class WordSpaceFixup extends WordBufferingFilter {
}
