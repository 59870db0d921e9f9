// Stand-in for Firebase's FirebaseMessaging client: its app, context and RPC paths, the token store and the token-state callback.
package com.google.firebase.messaging;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;
import unnamed.PushServiceAccess;
import unnamed.FirebaseAppInfo;

public class FirebaseMessaging {
  /** The stored FCM tokens, by subtype and sender. */
  public static final class Store {
    public final Map<String, String> tokens = new HashMap<>();

    public void m(String subtype, String sender) {
      tokens.remove(subtype + "|" + sender);
    }
  }

  private static Store store;

  public final FirebaseAppInfo a;
  public final Context b;
  public final PushServiceAccess d;
  public final String subtype;
  public Object lastToken;
  public boolean lastDeleted;

  public FirebaseMessaging(FirebaseAppInfo a, Context b, PushServiceAccess d, String subtype) {
    this.a = a;
    this.b = b;
    this.d = d;
    this.subtype = subtype;
  }

  public static synchronized Store e(Context context) {
    if (store == null) store = new Store();
    return store;
  }

  public String f() {
    return subtype;
  }

  public void i(Object token, boolean deleted) {
    lastToken = token;
    lastDeleted = deleted;
  }
}
