package unnamed;

import android.os.CancellationSignal;

import java.util.concurrent.RejectedExecutionException;

/** Cancels the running source task's signal off the caller's thread; picks stay blocked until the cancel has run. */
public final class CancellationRelay {
  private CancellationRelay() {}

  public static void cancelActive() {
    CancellationSignal signal = (CancellationSignal) SourcePicker.cancellationSignals.get();
    if (signal == null) return;
    SourcePicker.pickBlocked.set(true);
    TaskDispatcher cancel = new TaskDispatcher(1, signal);
    try {
      SourcePicker.fingerprintExecutor.execute(cancel);
    } catch (RejectedExecutionException e) {
      cancel.run();
    }
  }
}
