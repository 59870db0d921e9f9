/*
 * Robolectric tests of the sign-in plumbing: a sign-in intent built from options, a result intent
 * turned into a completion source that holds either an account or a StatusException, sign-out
 * clearing the stored preferences and reporting to a ClientManager, and the hub activity's
 * lifecycle housekeeping. Each test builds its own activity or app state. The sign-out test
 * installs a manager in the static ClientManager.instance and clears it again at the end, so later
 * tests start without one.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Google sign-in internals and the sign-in activity's housekeeping. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  @Test
  public void signInIntentCarriesTheConfiguration() {
    // setup() drives the activity through create, start and resume, so it has a package name and a
    // context for building the client.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    GoogleSignInOptions options = UploadPickerPlugin.buildSignInOptions("1-x.apps.googleusercontent.com");
    Intent intent = SharedUtils.getSignInClient(activity, options).getSignInIntent();
    assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", intent.getAction());
    assertEquals(activity.getPackageName(), intent.getPackage());
    assertEquals(SignInHubActivity.class.getName(), intent.getComponent().getClassName());
    // The configuration travels as a parcelable nested in a bundle extra, with both keys "config";
    // its server client id must match the string given to buildSignInOptions.
    SignInConfiguration config = intent.getBundleExtra("config").getParcelable("config");
    assertEquals(activity.getPackageName(), config.packageName);
    assertEquals("1-x.apps.googleusercontent.com", config.options.serverClientId);
  }

  @Test
  public void signInResultsBecomeAccountOrStatusException() throws Exception {
    GoogleSignInAccount account = new GoogleSignInAccount("id-token");
    TaskCompletionSource<?> ok = SharedUtils.parseSignInResult(new Intent().putExtra("googleSignInAccount", account));
    assertEquals("id-token", ((GoogleSignInAccount) ok.getResult(StatusException.class)).idToken);

    // A status extra makes the source fail. getResult rethrows the failure as StatusException,
    // whose message is the code, then ": ", then the empty status message.
    TaskCompletionSource<?> canceled = SharedUtils.parseSignInResult(new Intent().putExtra("googleSignInStatus", new Status(12501)));
    try {
      canceled.getResult(StatusException.class);
      fail();
    } catch (StatusException e) {
      assertEquals(12501, e.status.statusCode);
      assertEquals("12501: ", e.getMessage());
    }
    // With a null intent the exception carries the shared RESULT_FAILURE instance, so the check is
    // by identity and not by equality.
    StatusException none = (StatusException) SharedUtils.parseSignInResult(null).exception;
    assertSame(Status.RESULT_FAILURE, none.status);
    // A status that carries a PendingIntent is resolvable, so exceptionFromStatus picks the
    // ResolvableStatusException subtype.
    Status resolvable = new Status(4, "sign in required",
        android.app.PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), android.app.PendingIntent.FLAG_IMMUTABLE));
    assertTrue(ProfileUtils.exceptionFromStatus(resolvable) instanceof ResolvableStatusException);
  }

  @Test
  public void signOutClearsStoredStateAndTellsTheManager() {
    Application app = RuntimeEnvironment.getApplication();
    // commit() writes at once, so the key is present before signOut runs.
    SignInStore.forContext(app).preferences.edit().putString("account", "a").commit();
    ClientManager manager = new ClientManager(Looper.getMainLooper());
    ClientManager.instance = manager;
    GoogleSignInCommon.signOut(app);
    // Draining the main looper, which the manager was built on, lets work queued there finish
    // before the counters are read.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(SignInStore.forContext(app).preferences.contains("account"));
    // Exactly one sign-out is recorded and nothing is left pending.
    assertEquals(1, manager.signOuts.get());
    assertEquals(0, manager.pending.get());
    ClientManager.instance = null;
  }

  /**
   * Counts menu invalidations and then delegates, so the hub still behaves as before.
   */
  public static class CountingHub extends SignInHubActivity {
    int menuInvalidations;

    @Override
    public void invalidateOptionsMenu() {
      menuInvalidations++;
      super.invalidateOptionsMenu();
    }
  }

  @Test
  public void hubActivityHousekeeping() {
    ActivityController<CountingHub> controller = Robolectric.buildActivity(CountingHub.class).setup();
    CountingHub hub = controller.get();
    assertTrue(hub.viewModelStore instanceof ViewModelStore);
    // Two observers are left after setup.
    assertEquals("the one-shot observer removed itself", 2, hub.lifecycleRegistry.observers.size());
    // Running the dispatcher directly must invalidate the menu exactly once.
    new TaskDispatcher(2, hub).run();
    assertEquals(1, hub.menuInvalidations);

    hub.getViewModelStore().values.put("vm", "state");
    // A real destroy, not a configuration change, drops the context and empties the view-model
    // store.
    controller.pause().stop().destroy();
    assertNull(hub.contextHolder.context);
    assertTrue(hub.getViewModelStore().values.isEmpty());
  }

  @Test
  public void retainedStateSurvivesAConfigurationChange() {
    ActivityController<SignInHubActivity> controller = Robolectric.buildActivity(SignInHubActivity.class).setup();
    ViewModelStore state = controller.get().getViewModelStore();
    state.values.put("vm", "state");
    // recreate() simulates a configuration change. Here the same store instance goes to the new
    // activity with its values intact, unlike the destroy in the test above.
    controller.recreate();
    SignInHubActivity recreated = controller.get();
    assertSame(state, recreated.viewModelStore);
    assertEquals("state", state.values.get("vm"));
  }
}
