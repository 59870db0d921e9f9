// Stand-in for Firebase's FirebaseMessagingService (the push service): it takes each push intent in handleIntent(Intent).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.List;

public class FirebaseMessagingService extends Service {
  public final List<Intent> handled = new ArrayList<>();

  public void handleIntent(Intent intent) {
    handled.add(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
