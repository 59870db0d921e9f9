/*
 * Exercises the task-completion primitives and the messaging jobs that run on them under
 * Robolectric. Blocking waits go through offMain, which runs them on a worker thread and rethrows
 * whatever that thread threw. TaskCompletionHelper owns a taskSource that the tests complete and
 * then read back through ProfileUtils waits. The later tests run TaskRunner and TaskDispatcher
 * jobs directly with run() and then inspect the helper's task, the Rpc's sent bundles, the shared
 * token store and the log.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import com.google.android.gms.cloudmessaging.Rpc;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** Task primitives and the push-service jobs built on them. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
  /**
   * A lambda target that may throw checked exceptions, so offMain can run bodies such as
   * awaitTaskResult without wrapping them.
   */
  interface Body {
    Object run() throws Exception;
  }

  /** Runs the body on a worker thread (blocking waits are refused on the main thread). */
  static Object offMain(Body body) throws Throwable {
    // The result and the failure travel back from the worker through atomic references, so the
    // calling thread sees them once join returns.
    AtomicReference<Object> out = new AtomicReference<>();
    AtomicReference<Throwable> err = new AtomicReference<>();
    Thread t = new Thread(() -> {
      try {
        out.set(body.run());
      } catch (Throwable e) {
        err.set(e);
      }
    });
    t.start();
    // If the body has not finished within ten seconds, join returns anyway, and with no error
    // recorded the method returns whatever result is set, possibly null.
    t.join(10_000);
    // The worker's own exception is rethrown unchanged, so tests can catch ExecutionException or
    // TimeoutException as the wait itself raised them.
    if (err.get() != null) throw err.get();
    return out.get();
  }

  @Test
  public void awaitBlocksUntilAnotherThreadCompletes() throws Throwable {
    TaskCompletionHelper helper = new TaskCompletionHelper();
    Object got = offMain(() -> {
      // The completer sleeps for 100 ms before setting the result, so awaitTaskResult is already
      // blocked by the time it is woken.
      new Thread(() -> {
        try {
          Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }
        helper.setResult("done");
      }).start();
      return ProfileUtils.awaitTaskResult(helper.taskSource);
    });
    assertEquals("done", got);
  }

  @Test
  public void trySetCompletesOnlyOnce() throws Throwable {
    TaskCompletionHelper helper = new TaskCompletionHelper();
    IOException first = new IOException("first");
    // Only the first completion wins: trySetException returns false on an already completed task,
    // trySetResult is silently ignored, and setResult throws IllegalStateException.
    assertTrue(helper.trySetException(first));
    assertFalse(helper.trySetException(new IOException("second")));
    helper.trySetResult("ignored");
    try {
      helper.setResult("again");
      fail();
    } catch (IllegalStateException expected) {
    }
    try {
      offMain(() -> ProfileUtils.awaitTaskResult(helper.taskSource));
      fail();
    } catch (ExecutionException e) {
      // The awaited failure is wrapped in ExecutionException whose cause is the very first
      // exception stored, not the later ones.
      assertSame(first, e.getCause());
    }
  }

  @Test
  public void waitsTimeOutAndCanceledTasksThrow() throws Throwable {
    TaskCompletionHelper helper = new TaskCompletionHelper();
    try {
      // The helper's task is never completed here, so a 1-unit timeout must end in
      // TimeoutException rather than a result.
      offMain(() -> ProfileUtils.awaitTaskResultWithTimeout(helper.taskSource, 1));
      fail();
    } catch (TimeoutException expected) {
    }
    TaskCompletionSource canceled = new TaskCompletionSource();
    // The fields are set directly to build an already canceled task; getTaskResult then reports it
    // as CancellationException.
    canceled.complete = true;
    canceled.canceled = true;
    try {
      ProfileUtils.getTaskResult(canceled);
      fail();
    } catch (CancellationException expected) {
    }
  }

  @Test
  public void submitTaskRunsOnTheNetworkThread() throws Throwable {
    TaskCompletionSource task = ProfileUtils.submitTask(ProfileUtils.createNetworkIoExecutor(),
        () -> {
          // The body fails with IOException unless it runs on the executor's named thread, so a
          // null result shows it ran there.
          if (!Thread.currentThread().getName().equals("Firebase-Messaging-Network-Io")) throw new IOException("wrong thread");
          return null;
        });
    assertNull(offMain(() -> ProfileUtils.awaitTaskResult(task)));
  }

  @Test
  public void pushIntentCompletesEvenWhenTheServiceThrows() {
    FirebaseMessagingService service = new FirebaseMessagingService();
    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
    TaskCompletionHelper helper = new TaskCompletionHelper();
    new TaskRunner(service, intent, helper, 2).run();
    assertSame(intent, service.handled.get(0));
    assertTrue(helper.taskSource.isSuccessful());

    FirebaseMessagingService throwing = new FirebaseMessagingService() {
      @Override
      public void handleIntent(Intent i) {
        throw new IllegalStateException("bad intent");
      }
    };
    TaskCompletionHelper second = new TaskCompletionHelper();
    try {
      new TaskRunner(throwing, intent, second, 2).run();
      fail();
    } catch (IllegalStateException expected) {
    }
    // Even when handleIntent throws, the exception leaves run() but the helper's task has still
    // been completed.
    assertTrue(second.taskSource.isComplete());
  }

  @Test
  public void bindTimeoutFinishesTheRequestAndQueuePersists() {
    ServiceBindRequest request = new ServiceBindRequest(new Intent("com.google.firebase.MESSAGING_EVENT"));
    new TaskDispatcher(13, request).run();
    assertTrue(request.completion.taskSource.isComplete());
    // The dispatcher is run a second time on the same, already completed request; the log check
    // reads the first message under the tag.
    new TaskDispatcher(13, request).run();
    assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg
        .contains("com.google.firebase.MESSAGING_EVENT finishing."));

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("queue", 0);
    PersistedQueue queue = new PersistedQueue(prefs, "topics", ",");
    queue.entries.add("a");
    queue.entries.add("b");
    new TaskDispatcher(11, queue).run();
    // The persisted string joins the entries with the separator after each one, so two entries
    // give a trailing comma.
    assertEquals("a,b,", prefs.getString("topics", null));
  }

  static FirebaseMessaging messaging(Rpc rpc) {
    Application app = RuntimeEnvironment.getApplication();
    FirebaseAppInfo firebaseApp = rpc.firebaseApp;
    FirebaseMessaging messaging = new FirebaseMessaging(firebaseApp, app, new PushServiceAccess(new TokenDeletionClient(rpc), rpc, new PushServiceMetadata(app)), "sub");
    // The seeded token is keyed by the subtype given to FirebaseMessaging and the sender id of the
    // app info, joined with a vertical bar.
    FirebaseMessaging.getStore(app).tokens.put("sub|123", "token");
    return messaging;
  }

  @Test
  public void deleteTokenOverTheRpc() throws Throwable {
    Rpc rpc = new Rpc(new FirebaseAppInfo("123"));
    FirebaseMessaging messaging = messaging(rpc);
    TaskCompletionHelper helper = new TaskCompletionHelper();
    offMain(() -> {
      new TaskRunner(messaging, helper, new TokenDeletion("token"), 3).run();
      return null;
    });
    assertTrue(helper.taskSource.isSuccessful());
    // The deletion request is sent as a bundle carrying a delete flag of "1" and the sender id
    // taken from the app info.
    assertEquals("1", rpc.sent.get(0).getString("delete"));
    assertEquals("123", rpc.sent.get(0).getString("sender"));
    assertTrue(FirebaseMessaging.getStore(null).tokens.isEmpty());
    assertEquals("token", messaging.lastToken);
    assertTrue(messaging.lastDeleted);
  }

  @Test
  public void deleteTokenFailuresReachTheCaller() throws Throwable {
    Rpc rpc = new Rpc(new FirebaseAppInfo("123"));
    // An error entry in the canned reply makes the RPC fail with that error string as the message.
    rpc.reply.putString("error", "SERVICE_NOT_AVAILABLE");
    FirebaseMessaging messaging = messaging(rpc);
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    gms.versionCode = 261200000;
    // A package record for the services package is installed with a fixed version code before the
    // failing deletion runs.
    shadowOf(((Application) RuntimeEnvironment.getApplication()).getPackageManager()).installPackage(gms);
    TaskCompletionHelper helper = new TaskCompletionHelper();
    offMain(() -> {
      new TaskRunner(messaging, helper, new TokenDeletion("token"), 3).run();
      return null;
    });
    // The failure is stored on the task as an ExecutionException whose cause carries the reply's
    // error string, and no deletion is recorded.
    Exception e = helper.taskSource.exception;
    assertTrue(e instanceof ExecutionException);
    assertEquals("SERVICE_NOT_AVAILABLE", e.getCause().getMessage());
    assertFalse(messaging.lastDeleted);

    TaskCompletionHelper onMain = new TaskCompletionHelper();
    // Run directly on the test thread, the same job completes its task with the main-thread error
    // instead of blocking.
    new TaskRunner(messaging, onMain, new TokenDeletion("token"), 3).run();
    assertEquals("Must not be called on the main application thread", onMain.taskSource.exception.getMessage());
  }
}
