/*
 * Builds the launch intent for the sign-in hub activity, and signs out by clearing the context's
 * stored sign-in data and then signalling the shared client manager if one exists.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.util.Iterator;
import java.util.Set;

public abstract class GoogleSignInCommon {
  public static final Logger logger = new Logger("GoogleSignInCommon", new String[0]);
  
  public static Intent getSignInIntent(Context context, GoogleSignInOptions options) {
    logger.log("getSignInIntent()", new Object[0]);
    // The configuration is wrapped in a Bundle stored under the extra "config", so readers must
    // unwrap two layers that share the key "config".
    SignInConfiguration config = new SignInConfiguration(context.getPackageName(), options);
    Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    intent.setPackage(context.getPackageName());
    intent.setClass(context, SignInHubActivity.class);
    Bundle bundle = new Bundle();
    bundle.putParcelable("config", config);
    intent.putExtra("config", bundle);
    return intent;
  }
  
  public static void signOut(Context context) {
    // Stored sign-in data is cleared first, before any client or manager is touched.
    SignInStore.forContext(context).clear();
    Set clients = ApiClient.allClients;
    synchronized (clients) {}
    Iterator iterator = clients.iterator();
    if (iterator.hasNext()) {
      ((ApiClient) iterator.next()).getClass();
      throw new UnsupportedOperationException();
    }
    // The instance read, pending increment and post all happen under the lock. With no instance,
    // nothing is signalled. Message 10 jumps ahead of already-queued messages.
    synchronized (ClientManager.lock) {
      ClientManager manager = ClientManager.instance;
      if (manager != null) {
        manager.pending.incrementAndGet();
        Handler handler = manager.handler;
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(10));
      } 
    } 
  }
}
