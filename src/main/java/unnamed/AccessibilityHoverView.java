package unnamed;

import android.content.Context;
import android.view.MotionEvent;

public final class AccessibilityHoverView extends al {
  public k0 bridgeHolder;

  public AccessibilityHoverView(Context context, int startTime, int duration, int maxPointers) {
    super(context, startTime, duration, maxPointers);
  }

  @Override
  public final boolean onHoverEvent(MotionEvent event) {
    k0 holder = bridgeHolder;
    if (holder != null) {
      io.flutter.view.b bridge = holder.a;
      if (Boolean.TRUE.equals(bridge == null ? false : Boolean.valueOf(bridge.e(event, true)))) {
        return true;
      }
    }
    return super.onHoverEvent(event);
  }
}
