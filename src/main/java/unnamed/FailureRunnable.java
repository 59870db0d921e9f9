package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Posted to the main thread: replies the plugin's error while its attachment is still live. Kind 0 secure messages, 1 secure storage, 2 server preference. */
public final class FailureRunnable implements Runnable {
  public final AtomicBoolean attached;
  public final ResultCallback callback;
  public final int kind;

  public FailureRunnable(AtomicBoolean attached, ResultCallback callback, int kind) {
    this.attached = attached;
    this.callback = callback;
    this.kind = kind;
  }

  @Override
  public void run() {
    if (!attached.get()) return;
    switch (kind) {
      case 0 -> callback.error("secure_messages_unavailable", "Secure messages unavailable", null);
      case 1 -> callback.error("storage_unavailable", "Secure storage unavailable", null);
      default -> callback.error("preference_unavailable", "Preference unavailable", null);
    }
  }
}
