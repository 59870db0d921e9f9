// Stand-in for the Flutter engine's accessibility bridge (io.flutter.view.b). The host sets whether it
// handles hover events; it records the last event it was offered.
package io.flutter.view;

import android.view.MotionEvent;

public class b {
  public boolean handles;
  public MotionEvent lastEvent;

  public boolean e(MotionEvent event, boolean ignorePlatformViews) {
    lastEvent = event;
    return handles;
  }
}
