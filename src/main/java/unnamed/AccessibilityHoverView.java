/*
 * Hover events on this surface view go first to the accessibility bridge of the attached engine
 * holder; default handling runs when there is no holder or bridge, or when the bridge does not
 * consume the event.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;

public final class AccessibilityHoverView extends SurfaceHostView {
  public EngineAttachment bridgeHolder;

  public AccessibilityHoverView(Context context, int width, int height, int kind) {
    super(context, width, height, kind);
  }

  @Override
  public final boolean onHoverEvent(MotionEvent event) {
    EngineAttachment holder = bridgeHolder;
    if (holder != null) {
      io.flutter.view.AccessibilityBridge bridge = holder.accessibilityBridge;
      if (bridge != null && bridge.onAccessibilityHoverEvent(event, true)) {
        return true;
      }
    }
    return super.onHoverEvent(event);
  }
}
