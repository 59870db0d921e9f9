/*
 * Wakes a thread waiting on the latch as soon as the call replies. Success, error and
 * not-implemented each count it down once.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;

/** Opens the latch on whatever reply the call gets. */
public final class CountDownLatchHolder implements ResultCallback {
  /**
   * Shared with the waiting thread, which blocks in await until this holder counts down.
   */
  private final CountDownLatch latch;

  public CountDownLatchHolder(CountDownLatch latch) {
    this.latch = latch;
  }

  @Override
  public void success(Object result) {
    latch.countDown();
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    latch.countDown();
  }

  @Override
  public void notImplemented() {
    latch.countDown();
  }
}
