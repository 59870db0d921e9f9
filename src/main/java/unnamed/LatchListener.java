package unnamed;

import java.util.concurrent.CountDownLatch;

/** Opens its latch on the first outcome of a task it listens to. */
public final class LatchListener implements CompleteListener, FailureListener, CancelListener {
  public final int kind;
  public final Object latch = new CountDownLatch(1);

  public LatchListener(int kind) {
    this.kind = kind;
  }

  @Override
  public void onComplete(TaskCompletionSource task) {
    ((CountDownLatch) latch).countDown();
  }

  @Override
  public void onFailure(Exception e) {
    ((CountDownLatch) latch).countDown();
  }

  @Override
  public void onCanceled() {
    ((CountDownLatch) latch).countDown();
  }
}
