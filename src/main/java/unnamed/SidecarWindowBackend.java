package unnamed;

import android.app.Activity;
import android.os.IBinder;

import androidx.window.sidecar.SidecarInterface;

/** Front end of the device sidecar: registers activity windows for fold and hinge reports. */
public final class SidecarWindowBackend {
  public final SidecarInterface sidecar;

  public SidecarWindowBackend(SidecarInterface sidecar) {
    this.sidecar = sidecar;
  }

  /** Registers the window token of the activity with the sidecar. */
  public void registerWindow(IBinder token, Activity activity) {
    sidecar.onWindowLayoutChangeListenerAdded(token);
  }
}
