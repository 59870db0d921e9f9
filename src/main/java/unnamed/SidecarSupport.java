package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.window.sidecar.SidecarInterface;
import androidx.window.sidecar.SidecarProvider;

public abstract class SidecarSupport {

    // sidecar implementation for the application context of the given context
    public static SidecarInterface getSidecarInterface(Context context) {
        if (context == null) {
            // A null context fails before the provider is called.
            throw new NullPointerException();
        } else {
            // The provider receives the application context, not the context passed in.
            return SidecarProvider.getSidecarImpl(context.getApplicationContext());
        }
    }

    // parsed sidecar API version, or null when none is reported
    public static VersionInfo getSidecarVersion() {
        try {
            String apiVersion = SidecarProvider.getApiVersion();
            // A null or empty version string yields null, as does a missing sidecar library.
            if (!TextUtils.isEmpty(apiVersion)) {
                return SharedUtils.parseVersion(apiVersion);
            }
        } catch (NoClassDefFoundError | UnsupportedOperationException e) { // sidecar lib not available
        }
        return null;
    }
}
