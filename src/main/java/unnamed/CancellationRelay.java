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
    try {
      SourcePicker.fingerprintExecutor.execute(new TaskDispatcher(1, signal));
    } catch (RejectedExecutionException e) {
      signal.cancel();
      SourcePicker.pickBlocked.set(false);
    }
  }
}
