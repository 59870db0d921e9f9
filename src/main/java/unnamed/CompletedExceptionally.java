/*
 * A failed state carrying a cause and a handled flag. It adds a volatile int that resumedUpdater
 * changes atomically without locks.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class CompletedExceptionally extends FailedState {
  private volatile int _resumed$volatile;
  public static final AtomicIntegerFieldUpdater resumedUpdater = 
    AtomicIntegerFieldUpdater.newUpdater(
      CompletedExceptionally.class, 
      "_resumed$volatile"
    );
  public CompletedExceptionally(Throwable cause, boolean handled) {
    super(
      cause, 
      handled
    );
  }
}
