// Stand-in for Play services' messaging RPC to the push service: it records each request and answers with the reply the host set.
package com.google.android.gms.cloudmessaging;

import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;
import unnamed.TaskCompletionSource;
import unnamed.FirebaseAppInfo;

public class Rpc {
  public final FirebaseAppInfo firebaseApp;
  public final List<Bundle> sent = new ArrayList<>();
  public Bundle reply = new Bundle();

  public Rpc(FirebaseAppInfo firebaseApp) {
    this.firebaseApp = firebaseApp;
  }

  public TaskCompletionSource send(String sender, Bundle data, boolean connected) {
    Bundle request = new Bundle(data);
    request.putString("sender", sender);
    sent.add(request);
    TaskCompletionSource task = new TaskCompletionSource();
    task.setResult(reply);
    return task;
  }
}
