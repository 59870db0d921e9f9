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

    public void deleteToken(String subtype, String sender) {
      tokens.remove(subtype + "|" + sender);
    }
  }

  private static Store store;

  public final FirebaseAppInfo firebaseApp;
  public final Context context;
  public final PushServiceAccess pushService;
  public final String subtype;
  public Object lastToken;
  public boolean lastDeleted;

  public FirebaseMessaging(FirebaseAppInfo firebaseApp, Context context, PushServiceAccess pushService, String subtype) {
    this.firebaseApp = firebaseApp;
    this.context = context;
    this.pushService = pushService;
    this.subtype = subtype;
  }

  public static synchronized Store getStore(Context context) {
    if (store == null) store = new Store();
    return store;
  }

  public String getSubtype() {
    return subtype;
  }

  public void tokenStateChanged(Object token, boolean deleted) {
    lastToken = token;
    lastDeleted = deleted;
  }
}
