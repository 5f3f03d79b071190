package com.lorsatia.comparator;

import com.lorsatia.core.Stage;

/**
 * Told by a {@link NodeDiffEngine} how a comparison progresses. Times are in nanoseconds.
 */
public interface ProgressListener {

  /** Called before anything of the comparison runs. */
  void comparisonStarted();

  /** Called when the result has been written. */
  void comparisonFinished(long startTime, long endTime);

  /** Called before an input or output stage is set up. */
  void stageStarted(Stage stage);

  /** Called when an input or output stage is set up for every pass it runs in. */
  void stageFinished(Stage stage, long startTime, long endTime);

  /** Called before an input stage is set up for one input; the pass is 1 or 2, the description the input's system id. */
  void passStarted(Stage stage, int pass, String description);

  /** Called when an input stage is set up for one input. */
  void passFinished(Stage stage, int pass, String description, long startTime, long endTime);

  /** Called when every stage is set up, before the comparator runs the inputs through them into the result. */
  void resultStarted();

  /** Called when the comparator has written the result. */
  void resultFinished(long startTime, long endTime);
}
