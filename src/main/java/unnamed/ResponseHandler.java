/*
 * A SegmentWaiter that also exposes a tryResume step, taking a token and a cancel hook, and a
 * completeResume step.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public interface ResponseHandler extends SegmentWaiter {
  ResultHolder tryResume(Object token, Function1 onCancellation);

  void completeResume(Object token);
}
