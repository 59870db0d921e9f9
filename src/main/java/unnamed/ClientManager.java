/*
 * A handler callback bound to one looper. Only message 10 is consumed: it decrements pending and
 * increments signOuts. Other messages return false, so Handler falls back to its own handling.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs API client work on one handler; it counts each sign-out (message 10) it handles. */
public final class ClientManager implements Handler.Callback {
  public static final Object lock = new Object();
  public static ClientManager instance;

  public final AtomicInteger pending = new AtomicInteger();
  public final AtomicInteger signOuts = new AtomicInteger();
  public final Handler handler;

  public ClientManager(Looper looper) {
    handler = new Handler(looper, this);
  }

  @Override
  public boolean handleMessage(Message msg) {
    if (msg.what != 10) return false;
    pending.decrementAndGet();
    signOuts.incrementAndGet();
    return true;
  }
}
