/*
 * Works in two halves: run checks on a worker thread that the signal is live and the session
 * record still matches the pool, then posts launch to the main thread. Launch opens the system
 * document picker only when this picker and request code are still the active pick. A failed check
 * or launch answers with an error, and success answers null once the picker is shown.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;

/** Checks the lease off the main thread, then opens the system document picker for the pick that startPick claimed. */
public final class PickLaunchTask implements Runnable {
  public final SourceSession record;
  public final CancellationSignal signal;
  public final SourcePicker picker;
  public final int requestCode;
  public final ResultCallback callback;

  public PickLaunchTask(Context context, SourceSession record, CancellationSignal signal, SourcePicker picker, int requestCode, ResultCallback callback) {
    this.record = record;
    this.signal = signal;
    this.picker = picker;
    this.requestCode = requestCode;
    this.callback = callback;
  }

  @Override
  public void run() {
    boolean valid;
    try {
      signal.throwIfCanceled();
      // Any exception, including cancellation or a missing session, counts as an invalid session.
      valid = Pools.sharedPool.requireSession(record.id).equals(record);
    } catch (Exception e) {
      valid = false;
    }
    final boolean sessionValid = valid;
    // Clears the shared signal only if it is still this task's, so a newer pick's signal is kept.
    SourcePicker.cancellationSignals.compareAndSet(signal, null);
    picker.mainHandler.post(() -> launch(sessionValid));
  }

  private void launch(boolean sessionValid) {
    SourcePicker.pickInProgress.set(false);
    boolean ours = SourcePicker.activePicker == picker && picker.requestCode == requestCode;
    try {
      if (!sessionValid || !ours || signal.isCanceled() || picker.activityHolder == null) throw new IllegalStateException("Check failed.");
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
      picker.awaitingResult = true;
      ((Activity) picker.activityHolder.activity).startActivityForResult(intent, requestCode);
    } catch (Exception e) {
      picker.awaitingResult = false;
      // Shared pick state is cleared only when this picker still owns the pick, so a newer pick is
      // left alone.
      if (ours) {
        SourcePicker.activePicker = null;
        picker.pendingLease = null;
      }
      callback.error("source_unavailable", "Saved file access unavailable", null);
      return;
    }
    callback.success(null);
  }
}
