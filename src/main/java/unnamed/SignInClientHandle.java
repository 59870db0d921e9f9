/*
 * Bundles the context, activity, API, options and settings of one sign-in client; getting the
 * sign-in intent and signing out both delegate to GoogleSignInCommon, passing the context plus the
 * options for the intent and the context alone for sign-out.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/** A Google sign-in client for one activity and one set of options. */
public final class SignInClientHandle {
  public final Context context;
  public final Activity activity;
  public final SignInApis api;
  public final GoogleSignInOptions options;
  public final ClientSettings settings;

  public SignInClientHandle(Context context, Activity activity, SignInApis api, GoogleSignInOptions options,
      ClientSettings settings) {
    this.context = context;
    this.activity = activity;
    this.api = api;
    this.options = options;
    this.settings = settings;
  }

  public android.content.Intent getSignInIntent() {
    return GoogleSignInCommon.getSignInIntent(context, options);
  }

  public void signOut() {
    GoogleSignInCommon.signOut(context);
  }
}
