// Stand-in for the OEM window library's androidx.window.sidecar.SidecarInterface (the device's sidecar).
package androidx.window.sidecar;

import android.os.IBinder;

public interface SidecarInterface {
  void onWindowLayoutChangeListenerAdded(IBinder windowToken);
}
