package unnamed;

import android.util.Log;

/** Reports outcomes to the log: how scheduling an event ended, and undeclared events. */
public final class Logger2 {
  public final int kind;

  public Logger2(int kind) {
    this.kind = kind;
  }

  /** Told why an event could not be scheduled; the failure is logged. */
  public void onSchedule(Exception e) {
    Log.w("TransportRuntime", "Event not scheduled", e);
  }

  public static void log(String before, Object value, String after) {
    Log.w("ComponentRuntime", before + value + after);
  }
}
