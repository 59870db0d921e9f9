// Stand-in for the OEM window library's androidx.window.sidecar.SidecarProvider. The host (a test or
// example) sets the sidecar and its version; a null version plays a device without sidecar support.
package androidx.window.sidecar;

import android.content.Context;

public final class SidecarProvider {
  public static SidecarInterface impl;
  public static String apiVersion;
  public static Context lastContext;

  public static SidecarInterface getSidecarImpl(Context context) {
    lastContext = context;
    return impl;
  }

  public static String getApiVersion() {
    if (apiVersion == null) throw new UnsupportedOperationException("no sidecar on this device");
    return apiVersion;
  }
}
