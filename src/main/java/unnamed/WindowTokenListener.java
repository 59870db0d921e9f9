/*
 * Waits for a view to attach, then reads the window token of its activity and registers that
 * activity with the window backend under the token.
 */
package unnamed;

import android.app.Activity;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public final class WindowTokenListener implements View.OnAttachStateChangeListener {
  public final SidecarWindowBackend manager;
  /**
   * Held weakly so that a pending listener does not keep the activity alive.
   */
  public final WeakReference activityRef;

  public WindowTokenListener(SidecarWindowBackend manager, Activity activity) {
    manager.getClass();
    this.manager = manager;
    this.activityRef = new WeakReference(activity);
  }

  @Override
  public final void onViewAttachedToWindow(View view) {
    view.getClass();
    // The listener removes itself on the first attach, so registration is attempted at most once.
    view.removeOnAttachStateChangeListener(this);

    Activity activity = (Activity) activityRef.get();
    IBinder token = null;

    if (activity != null) {
      Window window = activity.getWindow();
      if (window != null) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (attributes != null) {
          token = attributes.token;
        }
      }
    }

    // Nothing is registered if the activity was collected or its window has no token yet.
    if (activity == null || token == null) {
      return;
    }
    manager.registerWindow(token, activity);
  }

  @Override
  public final void onViewDetachedFromWindow(View view) {
    view.getClass();
  }
}
