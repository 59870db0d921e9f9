package unnamed;

import android.util.Log;

/** Reports outcomes to the log: how scheduling an event ended, and undeclared events. */
public final class RuntimeLogger {
  public final int kind;

  public RuntimeLogger(int kind) {
    this.kind = kind;
  }

  /** Told how scheduling an event ended: null when it was scheduled, else why it was not. */
  public void onSchedule(Exception e) {
    if (e == null) Log.d("TransportRuntime", "Event scheduled");
    else Log.w("TransportRuntime", "Event not scheduled", e);
  }

  public static void log(String before, Object value, String after) {
    Log.w("ComponentRuntime", before + value + after);
  }
}
