/*
 * A singleton Function2 bound to SemaphoreSegments.createSegment. invoke takes a numeric id and a
 * previous segment and returns a new SemaphoreSegment(id, previous, 0).
 */
package unnamed;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class SemaphoreSegmentFactory 
  extends FunctionReferenceImpl 
  implements Function2 {
  public static final SemaphoreSegmentFactory INSTANCE = 
    new SemaphoreSegmentFactory(
      2, 
      SemaphoreSegments.class, 
      "createSegment", 
      "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 
      1
    );
  @Override
  public final Object invoke(Object p1, Object p2) {
    // Any Number is accepted and converted with longValue.
    long l = ((Number)p1).longValue();
    SemaphoreSegment param = (SemaphoreSegment)p2;
    int segmentSize = SemaphoreSegments.segmentSize;
    return new SemaphoreSegment(l, param, 0);
  }

  public SemaphoreSegmentFactory(int arity, Class owner, String name, String signature, int flags) {
    super(arity, owner, name, signature, flags);
  }
}
