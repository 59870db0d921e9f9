package unnamed;

import android.security.keystore.KeyGenParameterSpec;

/** API 28 additions to keystore key specs. */
public final class KeyGenSpecHelper {
  private KeyGenSpecHelper() {}

  /** The key is usable only while the device is unlocked. */
  public static void configureForApi28(KeyGenParameterSpec.Builder builder) {
    builder.setUnlockedDeviceRequired(true);
  }
}
