package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Posted to the main thread: replies the value while the plugin's attachment is still live. */
public final class SuccessRunnable implements Runnable {
  public final AtomicBoolean attached;
  public final ResultCallback callback;
  public final Object value;

  public SuccessRunnable(AtomicBoolean attached, ResultCallback callback, Object value, int kind) {
    this.attached = attached;
    this.callback = callback;
    this.value = value;
  }

  @Override
  public void run() {
    if (attached.get()) callback.success(value);
  }
}
