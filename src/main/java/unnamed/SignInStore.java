/*
 * Keeps one process-wide store over the private preferences file "sign_in_state", created lazily
 * on first request; clear empties that file with apply, which writes asynchronously.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** This app's stored Google sign-in state. */
public final class SignInStore {
  private static SignInStore instance;
  public final SharedPreferences preferences;

  private SignInStore(Context context) {
    preferences = context.getSharedPreferences("sign_in_state", Context.MODE_PRIVATE);
  }

  public static synchronized SignInStore forContext(Context context) {
    // The application context is kept instead of the caller's, so an activity passed in is not
    // held by the singleton.
    if (instance == null) instance = new SignInStore(context.getApplicationContext());
    return instance;
  }

  public synchronized void clear() {
    preferences.edit().clear().apply();
  }
}
