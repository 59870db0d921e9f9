// Stand-in for the Flutter engine's accessibility bridge (io.flutter.view.b). The host sets whether it
// handles hover events.
package io.flutter.view;

import android.view.MotionEvent;

public class b {
  public boolean handles;

  public boolean e(MotionEvent event, boolean ignorePlatformViews) {
    return handles;
  }
}
