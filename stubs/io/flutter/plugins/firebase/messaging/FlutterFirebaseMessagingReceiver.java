// Stand-in for FlutterFire's FlutterFirebaseMessagingReceiver: the broadcast receiver for push messages.
package io.flutter.plugins.firebase.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import java.util.HashMap;
import unnamed.RemoteMessagePayload;
import unnamed.TaskRunner;

public class FlutterFirebaseMessagingReceiver extends BroadcastReceiver {
  public static HashMap notifications = new HashMap();

  @Override
  public void onReceive(Context context, Intent intent) {
    // An intent without extras is dropped silently here, while FlutterFire's receiver logs a debug
    // message before returning.
    if (intent.getExtras() == null) return;
    new TaskRunner(new RemoteMessagePayload(intent.getExtras()), context, goAsync(), 4).run();
  }
}
