/*
 * Immutable record of an id, target, time and payload, built either from a session and intent or
 * from a URL and string; the fields are Object-typed, so readers must know which form they hold.
 */
package unnamed;

import android.content.Intent;

import java.net.URL;

public final class AlarmEntry {
  public final int id;
  public final Object target;
  public final long time;
  public final Object payload;

  public AlarmEntry(SourceSession target, Intent payload, long time, int id) {
    target.getClass();
    this.target = target;
    this.payload = payload;
    this.time = time;
    this.id = id;
  }

  public AlarmEntry(int id, URL target, long time, String payload) {
    this.id = id;
    this.target = target;
    this.time = time;
    this.payload = payload;
  }
}
