/*
 * Packs several unrelated background jobs into one Runnable, chosen by caseId and fed three
 * untyped arguments that each case casts back. The jobs answer a read result, schedule a transport
 * event, handle a messaging intent, delete a push token, route an incoming remote message, finish
 * browser sign-in and upload calls on the upload picker plugin, and tear down a local read. The
 * constructor used fixes the case, and each case must receive arguments of the types it casts to.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcel;

import com.google.android.gms.cloudmessaging.Rpc;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public final class TaskRunner implements Runnable {
  public final int caseId;
  public final Object firstArg;
  public final Object secondArg;
  public final Object thirdArg;
  /**
   * Set only by the transport constructor and used only by case 1, which reports every outcome
   * through it.
   */
  public RuntimeLogger scheduleCallback;

  public TaskRunner(Object firstArg, Object secondArg, Object thirdArg, int caseId) {
    this.caseId = caseId;
    this.firstArg = firstArg;
    this.secondArg = secondArg;
    this.thirdArg = thirdArg;
  }

  public TaskRunner(TransportRuntime registrar, TransportContext context, RuntimeLogger logger, TransportEvent event) {
    this.caseId = 1;
    this.firstArg = registrar;
    this.secondArg = context;
    this.thirdArg = event;
    this.scheduleCallback = logger;
  }

  @Override
  public final void run() {
    int caseId = this.caseId;
    Object observer = this.thirdArg;
    Object callback = this.secondArg;
    Object action = this.firstArg;

    // caseId selects which of the bundled tasks this runnable performs.
    switch (caseId) {
      case 0: {
        String actionName = (String) action;
        ResultCallback resultCallback = (ResultCallback) callback;
        LinkedHashMap map = (LinkedHashMap) observer;
        // Only the "read" action answers with the map; any other action gets a null success.
        if (actionName.equals("read")) {
          resultCallback.success(map);
        } else {
          resultCallback.success(null);
        }
        return;
      }

      case 1: {
        TransportRuntime registrar = (TransportRuntime) action;
        TransportContext context = (TransportContext) callback;
        String backendName = context.backendName;
        TransportEvent event = (TransportEvent) observer;
        registrar.getClass();
        Logger logger = TransportRuntime.LOGGER;
        // Every path reports exactly once: an unknown backend or a thrown exception passes the
        // error, and a persisted event passes null.
        try {
          TransportBackend backend = registrar.backends.get(backendName);
          if (backend == null) {
            String message = "Transport backend '" + backendName + "' is not registered";
            logger.warning(message);
            scheduleCallback.onSchedule(new IllegalArgumentException(message));
          } else {
            TransportEvent decorated = backend.decorate(event);
            // Persisting and scheduling go through the registrar's guard with the decorated event,
            // not the original one.
            registrar.guard.runCritical(new PersistAndSchedule(registrar, context, decorated, 1));
            scheduleCallback.onSchedule(null);
          }
        } catch (Exception e) {
          logger.warning("Error scheduling event " + e.getMessage());
          scheduleCallback.onSchedule(e);
        }
        return;
      }

      case 2: {
        FirebaseMessagingService service = (FirebaseMessagingService) action;
        Intent intent = (Intent) callback;
        TaskCompletionHelper helper = (TaskCompletionHelper) observer;
        try {
          service.handleIntent(intent);
        } finally {
          helper.setResult(null);
        }
        return;
      }

      case 3: {
        FirebaseMessaging messaging = (FirebaseMessaging) action;
        TaskCompletionHelper completionHelper = (TaskCompletionHelper) callback;
        TokenDeletion deletion = (TokenDeletion) observer;
        messaging.getClass();
        try {
          PushServiceAccess access = messaging.pushService;
          boolean connected = access.hasPlayServices();
          TaskCompletionSource task;
          // Without Play services, or with a version below the fixed threshold, deletion goes over
          // the RPC with a delete flag; otherwise it goes through the token client chain on a
          // network executor.
          if (!connected || access.metadata.playServicesVersion() < 261200000) {
            Rpc rpc = access.rpc;
            rpc.getClass();
            Bundle requestBundle = new Bundle();
            requestBundle.putString("delete", "1");
            task = rpc.send(PushServiceMetadata.senderId(rpc.firebaseApp), requestBundle, connected)
                    .continueWith(TaskExecutorHolder.DIRECT, new RpcReplyReader());
          } else {
            ExecutorService executor = ProfileUtils.createNetworkIoExecutor();
            task = ((TokenDeletionClient) access.client).deleteToken()
                    .onSuccessTask(executor, new ReplyReading(access, executor, 1))
                    .onSuccessTask(executor, new DeletionDone(access, 1));
          }
          // Blocks until remote deletion finishes, so the locally stored token is removed only
          // after it succeeds; any failure goes to setException.
          ProfileUtils.awaitTaskResult(task);
          FirebaseMessaging.getStore(messaging.context).deleteToken(messaging.getSubtype(), PushServiceMetadata.senderId(messaging.firebaseApp));
          completionHelper.setResult(null);
          messaging.tokenStateChanged(deletion.token, true);
        } catch (Exception e) {
          completionHelper.setException(e);
        }
        return;
      }

      case 4: {
        RemoteMessagePayload message = (RemoteMessagePayload) action;
        Context appContext = (Context) callback;
        BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) observer;
        try {
          // Only messages that carry a notification are stored.
          if (message.notification() != null) {
            NotificationMessageStore.getInstance().storeMessage(message);
          }
          // In the foreground the message goes to a lazily created shared holder; otherwise it is
          // marshalled into the intent and queued for the background service.
          if (MessagingUtils.isApplicationForeground(appContext)) {
            ForegroundMessageHolder holder = ForegroundMessageHolder.instance;
            if (holder == null) {
              holder = new ForegroundMessageHolder();
              ForegroundMessageHolder.instance = holder;
            }
            holder.set(message);
          } else {
            Intent serviceIntent = new Intent(appContext, FlutterFirebaseMessagingBackgroundService.class);
            Parcel parcel = Parcel.obtain();
            message.writeToParcel(parcel, 0);
            serviceIntent.putExtra("notification", parcel.marshall());

            // The original priority wins over the current one, and only "high" requests
            // high-priority processing.
            String priority = message.bundle.getString("google.original_priority");
            if (priority == null) {
              priority = message.bundle.getString("google.priority");
            }
            boolean highPriority = "high".equals(priority);
            FlutterFirebaseMessagingBackgroundService.enqueueMessageProcessing(appContext, serviceIntent, highPriority);
          }
        } finally {
          // Finishing in finally releases the broadcast on every path, including failures.
          pendingResult.finish();
        }
        return;
      }

      case 5: {
        UploadPickerPlugin plugin = (UploadPickerPlugin) action;
        Payload payload = (Payload) callback;
        Activity targetActivity = (Activity) observer;

        // A resume task that no longer matches is stale and is ignored; a matching one is cleared
        // even if sign-in is not completed.
        if (plugin.resumeTask == payload.value) {
          plugin.resumeTask = null;
          if (plugin.browserSignInPending) {
            if (plugin.activityResumed) {
              ActivityPluginBinding binding = plugin.binding;
              Activity currentActivity = binding != null ? (Activity) binding.activity : null;
              // Sign-in completes only when it is pending, the plugin is resumed and the bound
              // activity is the one that started it; clearing the call first means it is answered
              // once.
              if (currentActivity == targetActivity) {
                ResultCallback call = plugin.browserSignInCall;
                if (call != null) {
                  plugin.browserSignInCall = null;
                  call.success(null);
                }
              }
            }
          }
        }
        return;
      }

      case 6: {
        UploadPickerPlugin plugin = (UploadPickerPlugin) action;
        ResultCallback resultCallback = (ResultCallback) callback;
        Map resultMap = (Map) observer;

        // The upload flag is cleared even when the call was replaced, and only the call still
        // stored on the plugin is answered.
        UploadPickerPlugin.uploadActive.set(false);
        if (plugin.uploadCall == resultCallback) {
          plugin.uploadCall = null;
          // A null map means the attachment step produced nothing, which is reported as
          // "incomplete".
          if (resultMap != null) {
            resultCallback.success(resultMap);
          } else {
            resultCallback.error("incomplete", "Article attachment did not finish", null);
          }
        }
        return;
      }

      case 7: {
        // The case 7 constructor stores the plugin in thirdArg and the body in firstArg, the
        // reverse of cases 6 and 8.
        UploadPickerPlugin plugin = (UploadPickerPlugin) observer;
        ResultCallback resultCallback = (ResultCallback) callback;
        String htmlBody = (String) action;

        UploadPickerPlugin.uploadActive.set(false);
        if (plugin.uploadCall == resultCallback) {
          plugin.uploadCall = null;
          if (htmlBody != null) {
            // The body is returned as a one-entry immutable map under the key "body".
            Map result = Collections.singletonMap("body", htmlBody);
            result.getClass();
            resultCallback.success(result);
          } else {
            resultCallback.error("incomplete", "Direct upload did not finish", null);
          }
        }
        return;
      }

      case 8: {
        UploadPickerPlugin plugin = (UploadPickerPlugin) action;
        ResultCallback resultCallback = (ResultCallback) callback;
        ImageSupport imageSupport = (ImageSupport) observer;

        UploadPickerPlugin.uploadActive.set(false);
        if (plugin.uploadCall == resultCallback) {
          plugin.uploadCall = null;
          // Success carries no value; a false flag reports the image step as incomplete.
          if (imageSupport.supported) {
            resultCallback.success(null);
          } else {
            resultCallback.error("incomplete", "Support image did not finish", null);
          }
        }
        return;
      }

      // Any caseId outside 0 to 8 runs teardown: cancel the read, close its handle, then decrement
      // the active count and post a TaskDispatcher with code 12 to the main handler.
      default: {
        CancellationSignal cancellationSignal = (CancellationSignal) action;
        LocalReadTask handle = (LocalReadTask) callback;
        UploadPickerPlugin uploadPickerPlugin = (UploadPickerPlugin) observer;

        Handler handler = uploadPickerPlugin.mainHandler;
        AtomicInteger activeTaskCount = UploadPickerPlugin.activeTaskCount;
        if (cancellationSignal != null) {
          // Cancellation errors are ignored so that the handle is still closed.
          try {
            cancellationSignal.cancel();
          } catch (Exception ignored) {
          }
        }

        if (handle != null) {
          try {
            handle.close();
          } catch (Exception e) {
            activeTaskCount.decrementAndGet();
            handler.post(new TaskDispatcher(12, uploadPickerPlugin));
            return;
          } catch (Throwable t) {
            activeTaskCount.decrementAndGet();
            handler.post(new TaskDispatcher(12, uploadPickerPlugin));
            throw t;
          }
        }
        activeTaskCount.decrementAndGet();
        handler.post(new TaskDispatcher(12, uploadPickerPlugin));
        return;
      }
    }
  }

  public TaskRunner(UploadPickerPlugin plugin, ResultCallback resultCallback, String htmlBody) {
    this.caseId = 7;
    this.thirdArg = plugin;
    this.secondArg = resultCallback;
    this.firstArg = htmlBody;
  }
}
