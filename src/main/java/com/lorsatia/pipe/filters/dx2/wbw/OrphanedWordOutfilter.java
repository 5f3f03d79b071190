/*
 * Rewrites the buffer before it is written out. It finds short runs of unchanged words between
 * changed words and marks them as modified, with the same A and B text, so they join the change
 * around them. The base flush calls processBuffer before output, and passing true to the super
 * constructor limits the buffer to items under an A!=B delta. The two setters parse configuration
 * strings and fall back to the defaults on bad input.
 */
package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.filters.dx2.Delta;

import org.xml.sax.SAXException;

public final class OrphanedWordOutfilter extends WordBufferingFilter {

  public static final int DEFAULT_ORPHANED_WORD_LIMIT = 2;
  public static final int DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE = 20;

  /**
   * Largest number of unchanged words and punctuation a run may hold and still be treated as
   * orphaned.
   */
  protected int orphanLengthLimit = DEFAULT_ORPHANED_WORD_LIMIT;
  /**
   * The run must make up at most this percentage of itself plus the changed neighbours counted
   * beside it.
   */
  protected int orphanedThresholdPercent = DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;

  private boolean debug = false;

  public OrphanedWordOutfilter() {
    super(true);
  }

  @Override
  protected void processBuffer() {
    if (super.bufferSize() == 0) {
      return;
    }

    for (int i = 0; i < super.bufferSize(); i++) {
      WordByWordElement element = super.get(i);
      // A candidate run can only start at an unchanged word or punctuation item; spaces and
      // changed items are skipped.
      if (!element.getDelta().equals(Delta.DELTA_UNCHANGED)
        || (!element.getLocalName().equals(WORD_LOCAL_NAME) && !element.getLocalName().equals(
          PUNCTUATION_LOCAL_NAME))) {
        continue;
      }

      // preDataLength counts the words and punctuation in the run, starting with element i, while
      // preSpaceLength counts every element in it, spaces included.
      int preDataLength = 1, preSpaceLength = 1;
      WordByWordElement pointer = ((i + preDataLength) >= super.bufferSize()) ? null : super.get(i
        + preDataLength);

      // The run grows over following elements that are unchanged or are spaces; a space joins the
      // run whatever its delta.
      while (pointer != null
        && ((pointer.getDelta().equals(Delta.DELTA_UNCHANGED) || pointer.getLocalName().equals(
          SPACE_LOCAL_NAME)))) {
        preSpaceLength++;
        if (pointer.getLocalName().equals(WORD_LOCAL_NAME)
          || pointer.getLocalName().equals(PUNCTUATION_LOCAL_NAME)) {
          preDataLength++;
        }
        pointer = ((i + preSpaceLength) >= super.bufferSize()) ? null
          : super.get(i + preSpaceLength);
      }

      // A limit of 0 lets no run through here, because preDataLength is at least 1.
      if (preDataLength <= orphanLengthLimit) {
        //count the changed words before and after.
        int maxDistance = (int) (preDataLength * 100.0 / orphanedThresholdPercent);

        int preCount = countPreceding(i, maxDistance);
        int postCount = countFollowing(i, preSpaceLength, maxDistance);
        // Example: a run of 1 with 3 before and 2 after gives 1 / 6 * 100 = 16.67, truncated to
        // 16, which is within the 20% default.
        int percentage = (int) ((preDataLength / (double) (postCount + preCount + preDataLength)) * 100);

        // Changed words must lie on both sides of the run, so a run at either end of the buffer is
        // never marked.
        boolean orphaned = (preDataLength) > 0 && preCount > 0 && postCount > 0
          && percentage <= orphanedThresholdPercent && preDataLength <= orphanLengthLimit;

        if (debug) {
          System.out.println("calculating orphaned:");
          System.out.println("  maxDistance: " + maxDistance);
          System.out.println("  orphanedCount: " + preDataLength);
          System.out.println("  preceedingCount: " + preCount);
          System.out.println("  followingCount: " + postCount);
          System.out.println("  percentage: " + percentage);
          System.out.println("  orphanedThresholdPercentage: " + orphanedThresholdPercent);
          System.out.println("  orphanedLengthLimit: " + orphanLengthLimit);
          System.out.println("  orphaned: " + orphaned);
        }

        if (orphaned) {
          markOrphaned(i, preSpaceLength);
        }
      }
      // This jumps past the run, and the loop's i++ also skips the element that ended it; that
      // element is changed and not a space, so it could not start a run.
      i += preSpaceLength;
    }
  }

  /*
   *  Count the changed words preceding the offset; modified ones count twice.
   */
  private int countPreceding(int offset, int maxDistance) {
    // Walks backwards from the run. Only words and punctuation add to distance. The scan stops at
    // the first unchanged one or after maxDistance words, and spaces are ignored. Example: an A
    // item then a modified item counts 1 + 2 = 3.
    int totalCount = 0;
    int distance = 0;

    for (int i = 1; ((offset - i) >= 0) && (distance < maxDistance); i++) {
      WordByWordElement element = super.get(offset - i);
      if ((element.getLocalName().equals(WORD_LOCAL_NAME) || element.getLocalName().equals(PUNCTUATION_LOCAL_NAME))) {
        distance++;
        if (element.getDelta().equals(Delta.DELTA_UNCHANGED)) {
          break;
        }
        totalCount++;
        if (element.getDelta().equals(Delta.DELTA_MODIFY)) {
          totalCount++;
        }
      }
    }
    return totalCount;
  }

  /*
   *  Count the number of words following offset and preWordGap
   */
  private int countFollowing(int offset, int preWordGap, int maxDistance) {
    // Starts at the first element after the run and applies the same counting and stopping rules
    // going forward.
    int totalCount = 0;
    int distance = 0;

    for (int i = 0; ((offset + preWordGap + i) < super.bufferSize()) && (distance < maxDistance); i++) {
      WordByWordElement element = super.get(offset + preWordGap + i);
      if ((element.getLocalName().equals(WORD_LOCAL_NAME) || element.getLocalName().equals(PUNCTUATION_LOCAL_NAME))) {
        distance++;
        if (element.getDelta().equals(Delta.DELTA_UNCHANGED)) {
          break;
        }
        totalCount++;
        if (element.getDelta().equals(Delta.DELTA_MODIFY)) {
          totalCount++;
        }
      }
    }
    return totalCount;
  }

  /**
   * Only words and punctuation in the run change. Both A and B get the unchanged text, so output
   * shows identical text on each side, and spaces keep their delta.
   */
  private void markOrphaned(int offset, int preWordGap) {
    for (int i = offset; i < (offset + preWordGap); i++) {
      WordByWordElement element = super.get(i);
      if ((element.getLocalName().equals(WORD_LOCAL_NAME) || element.getLocalName().equals(PUNCTUATION_LOCAL_NAME))) {
        element.setDelta(Delta.DELTA_MODIFY);
        element.setAValue(element.getUnchangedValue());
        element.setBValue(element.getUnchangedValue());
      }
    }
  }

  /**
   * Negative or non-numeric input resets the limit to the default and still throws, so the caller
   * sees the error while the filter keeps working. Zero is accepted.
   */
  public void setorphanedLengthLimit(String value) throws SAXException {
    try {
      int tmpOrphanLimit = Integer.parseInt(value);
      if (tmpOrphanLimit < 0) {
        orphanLengthLimit = DEFAULT_ORPHANED_WORD_LIMIT;
        throw new SAXException("Invalid value for orphanedLengthLimit (it can't be less than 0), using default of "
          + orphanLengthLimit);
      }
      orphanLengthLimit = tmpOrphanLimit;
    }
    catch (NumberFormatException nfe) {
      orphanLengthLimit = DEFAULT_ORPHANED_WORD_LIMIT;
      SAXException se = new SAXException("Invalid value for orphanedLengthLimit, using default of "
        + orphanLengthLimit, nfe);
      throw se;
    }
  }

  /**
   * Same reset-then-throw handling as the length limit; zero is accepted and makes the neighbour
   * scans unbounded.
   */
  public void setorphanedThresholdPercentage(String value) throws SAXException {
    try {
      int tmpThreshold = Integer.parseInt(value);
      if (tmpThreshold < 0) {
        orphanedThresholdPercent = DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;
        throw new SAXException("Invalid value for orphanedThresholdPercentage (it can't be less than 0), using default of "
          + DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE + "%");
      }
      orphanedThresholdPercent = tmpThreshold;
    }
    catch (NumberFormatException nfe) {
      orphanedThresholdPercent = DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;
      SAXException se = new SAXException("Invalid value for orphanedThresholdPercentage, using default of "
        + DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE + "%", nfe);
      throw se;
    }
  }
}
