package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Posted to the main thread: a read (no value given) replies the stored server id, a write replies null. */
public final class PreferenceResultRunnable implements Runnable {
  public final AtomicBoolean attached;
  public final ResultCallback callback;
  public final String value;
  public final String stored;

  public PreferenceResultRunnable(AtomicBoolean attached, ResultCallback callback, String value, String stored, int kind) {
    this.attached = attached;
    this.callback = callback;
    this.value = value;
    this.stored = stored;
  }

  @Override
  public void run() {
    if (attached.get()) callback.success(value == null ? stored : null);
  }
}
