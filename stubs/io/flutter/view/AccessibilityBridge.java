// Stand-in for the Flutter engine's accessibility bridge (io.flutter.view.AccessibilityBridge). The host sets whether it
// handles hover events.
package io.flutter.view;

import android.view.MotionEvent;

public class AccessibilityBridge {
  public boolean handles;

  public boolean onAccessibilityHoverEvent(MotionEvent event, boolean ignorePlatformViews) {
    return handles;
  }
}
