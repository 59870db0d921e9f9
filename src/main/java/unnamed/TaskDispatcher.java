/*
 * Runs one of several small actions chosen by an integer kind, casting payload to the type that
 * branch expects, so a wrong pairing fails with ClassCastException. Kind 1 cancels a
 * CancellationSignal and resets SourcePicker.pickBlocked in a finally block; kind 10 sends pause
 * and stop lifecycle events, and kind 11 saves a queue to SharedPreferences.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.util.Log;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.halabtech.htufiles.preview.MainActivity;

import java.util.Map;

public final class TaskDispatcher implements Runnable {
  /**
   * Selects the branch in run; payload must match the type that branch casts to.
   */
  public final int kind;
  public final Object payload;

  public TaskDispatcher(final int kind, final Object payload) {
    this.kind = kind;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      // Any kind not listed below ends up here, so its payload must be a BackgroundMessageHandler
      // whose extra is a SectionGuard.
      default: {
        final BackgroundMessageHandler handler = (BackgroundMessageHandler)this.payload;
        ((SectionGuard)handler.extra).runCritical(new ActionDispatcher(10, handler));
        break;
      }
      case 13: {
        final ServiceBindRequest request = (ServiceBindRequest)this.payload;
        Log.w("FirebaseMessaging", "Service took too long to process intent: " + request.intent.getAction() + " finishing.");
        request.completion.trySetResult(null);
        break;
      }
      case 12: {
        ((UploadPickerPlugin)this.payload).finishCleanup();
        break;
      }
      case 10: {
        final AppLifecycleTracker tracker = (AppLifecycleTracker)this.payload;
        final LifecycleDispatcher registry = tracker.registry;
        // ON_PAUSE is sent only with no resumed activity; ON_STOP follows only with none started
        // and pause already sent, so counts 0 and 0 give pause then stop, and resumedCount 1 gives
        // nothing.
        if (tracker.resumedCount == 0) {
          tracker.pauseSent = true;
          registry.dispatch(LifecycleEvent.ON_PAUSE);
        }
        if (tracker.startedCount == 0 && tracker.pauseSent) {
          registry.dispatch(LifecycleEvent.ON_STOP);
          tracker.stopSent = true;
        }
        break;
      }
      case 9: {
        ((StatusIndicator)this.payload).setActive(false);
        break;
      }
      case 8: {
        final MainActivity mainActivity = (MainActivity)this.payload;
        UploadPickerPlugin active = UploadPickerPlugin.current;
        Intent intent = mainActivity.getIntent();
        if (active != null) {
          active.handleAuthRedirect(intent);
        }
        break;
      }
      case 7: {
        final FontPrefetchTask task = (FontPrefetchTask)this.payload;
        task.owner.fontLoader.prefetchDefaultFontManager();
        break;
      }
      case 6: {
        final TrackedService service = ((ServiceKey)((Map.Entry)this.payload).getKey()).service;
        if (service.isActive()) {
          service.handle.refresh();
        }
        break;
      }
      case 5: {
        ((CompletionListener)this.payload).onComplete(null);
        break;
      }
      case 4: {
        DeferredTask.runPending((DeferredTask)this.payload);
        break;
      }
      case 3: {
        final DecorViewCallback callback = (DecorViewCallback)this.payload;
        // The pending runnable runs once and is cleared afterwards.
        final Runnable pending = callback.pendingRunnable;
        if (pending != null) {
          pending.run();
          callback.pendingRunnable = null;
        }
        break;
      }
      case 2:
        ((SignInHubActivity)this.payload).invalidateOptionsMenu();
        break;
      case 1: {
        final CancellationSignal cancellationSignal = (CancellationSignal)this.payload;
        try {
          cancellationSignal.cancel();
        }
        catch (Exception ignored) {
          // cancelling is best effort
        }
        finally {
          // In the finally block, so picking is unblocked even when cancel throws.
          SourcePicker.pickBlocked.set(false);
        }
        break;
      }
      case 0: {
        final ResultCallback callback = (ResultCallback)this.payload;
        callback.error("appearance_unavailable", "Appearance preference unavailable", null);
        break;
      }
      case 11: {
        final PersistedQueue queue = (PersistedQueue)this.payload;
        // Holding the entries lock keeps the list from changing while it is joined.
        synchronized (queue.entries) {
          final SharedPreferences.Editor editor = queue.preferences.edit();
          final StringBuilder sb = new StringBuilder();
          // Each entry is followed by the separator, so entries a and b with "," are stored as
          // "a,b,".
          for (String entry : queue.entries) {
            sb.append(entry).append(queue.separator);
          }
          editor.putString(queue.storageKey, sb.toString()).apply();
        }
        break;
      }
    }
  }

  /**
   * The third argument is ignored; this matches the two-argument constructor with kind and payload
   * swapped.
   */
  public TaskDispatcher(final Object payload, final int kind, final Object unused) {
    this.kind = kind;
    this.payload = payload;
  }
}
