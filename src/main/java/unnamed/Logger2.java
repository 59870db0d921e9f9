package unnamed;

import android.util.Log;

/** Reports outcomes to the log: how scheduling an event ended, and undeclared events. */
public final class Logger2 {
  public final int kind;

  public Logger2(int kind) {
    this.kind = kind;
  }

  /** Told how scheduling ended: null on success, else the failure, which is logged. */
  public void onSchedule(Exception e) {
    if (e != null) Log.w("TransportRuntime", "Event not scheduled", e);
  }

  public static void log(String before, Object value, String after) {
    Log.w("ComponentRuntime", before + value + after);
  }
}
