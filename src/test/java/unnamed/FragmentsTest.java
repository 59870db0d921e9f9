/*
 * Robolectric tests that drive several unrelated helpers and assert only their visible results.
 * They cover a fragment store's added, active and saved bookkeeping, and a SpannableString built
 * with TTS, locale and URL spans. They also cover formatted log text handed to FlutterJNI, device
 * feature queries cached in static Boolean fields of SharedUtils, and TaskDispatcher, which picks
 * a small job by its integer selector and runs it against the object it was given. The only state
 * shared between tests is static (FlutterJNI.logged, SharedUtils.isWatch and isChinaDevice), and
 * each test resets the fields it reads before relying on them.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.LifecycleEvent.*;

import android.app.Application;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.*;
import io.flutter.embedding.engine.FlutterJNI;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap.SimpleEntry;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fragment store, accessibility label spans, engine log hand-off, device queries and TaskDispatcher's small posted jobs. */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
  @Test
  public void fragmentStoreTracksAddedActiveAndSavedFragments() {
    // The host owns the retainedFragments map that makeInactive consults further down.
    FragmentManagerHost host = new FragmentManagerHost();
    BackgroundMessageHandler store = new FragmentManager(host).mFragmentStore;
    Fragment a = new Fragment("a");
    store.addFragment(a);
    assertTrue(a.mAdded);
    // A second add of the same fragment is refused, and the message is built from the fragment's
    // string form, so the added list never holds duplicates.
    assertEquals("Fragment already added: Fragment{a}", assertThrows(IllegalStateException.class, () -> store.addFragment(a)).getMessage());
    // getAddedFragments hands back a copy: taken when only "a" was added, it still has size 1
    // after "b" is added on the next line.
    List<Object> added = store.getAddedFragments();
    store.addFragment(new Fragment("b"));
    assertEquals("a snapshot", 1, added.size());

    FragmentStateManager first = new FragmentStateManager(a);
    store.makeActive(first);
    store.makeActive(new FragmentStateManager(a));
    assertSame(first, Arrays.asList(store.getActiveFragmentStates().toArray()).get(0));
    assertSame(a, store.findFragmentByWho("a"));

    Fragment parent = new Fragment("parent");
    Fragment child = new Fragment("child");
    // "child" is active only in parent's own child manager, so the direct lookup by who misses it
    // while the recursive search through child managers finds it.
    parent.mChildFragmentManager.mFragmentStore.makeActive(new FragmentStateManager(child));
    store.makeActive(new FragmentStateManager(parent));
    assertSame(child, store.findFragmentRecursive("child"));
    assertNull(store.findFragmentByWho("child"));

    a.mRetainInstance = true;
    host.retainedFragments.put("a", a);
    // Because "a" retains its instance, making it inactive also drops it from the host's retained
    // map.
    store.makeInactive(first);
    assertTrue(host.retainedFragments.isEmpty());
    // The who "a" stays mapped to null rather than being removed, so getActiveFragments lists a
    // null while getActiveFragmentStates skips it and counts only parent's.
    assertTrue(store.getActiveFragments().contains(null));
    assertEquals(1, store.getActiveFragmentStates().size());

    Bundle one = new Bundle();
    assertNull(store.saveSavedState("a", one));
    assertSame(one, store.saveSavedState("a", new Bundle()));
    assertNotNull(store.saveSavedState("a", null));
  }

  @Test
  public void labelSpansCoverTheirRanges() {
    List<StringAttribute> attributes = Arrays.asList(new StringAttribute(0, 3, StringAttribute.SPELL_OUT), new LocaleStringAttribute(4, 9, "fr"));
    // SPELL_OUT on 0..3 becomes a verbatim TtsSpan ending at 3, "fr" on 4..9 becomes a LocaleSpan,
    // and the default locale "de" and the URL each become a span over all 11 characters.
    SpannableString s = new BackgroundMessageHandler("abc bonjour", attributes, "de", "https://example.test").buildSpannable();
    TtsSpan tts = s.getSpans(0, s.length(), TtsSpan.class)[0];
    assertEquals("android.type.verbatim", tts.getType());
    assertEquals(3, s.getSpanEnd(tts));
    LocaleSpan[] locales = s.getSpans(0, s.length(), LocaleSpan.class);
    assertEquals(2, locales.length);
    for (LocaleSpan span : locales) {
      boolean french = span.getLocale().getLanguage().equals("fr");
      assertEquals(french ? 4 : 0, s.getSpanStart(span));
      assertEquals(french ? 9 : 11, s.getSpanEnd(span));
    }
    assertEquals(11, s.getSpanEnd(s.getSpans(0, s.length(), URLSpan.class)[0]));
    // Null attributes and empty locale and URL strings add no spans at all, and a null text yields
    // no SpannableString.
    SpannableString bare = new BackgroundMessageHandler("plain", null, "", "").buildSpannable();
    assertEquals(0, bare.getSpans(0, 5, Object.class).length);
    assertNull(new BackgroundMessageHandler((Object) null, null, null, null).buildSpannable());
  }

  @Test
  public void engineLogAndLibraryFile() {
    FlutterJNI.logged.clear();
    // Only the instance whose fourth constructor argument is non-null logs: "x=%.2f" with 1.5 is
    // recorded as "x=1.50", and the second call leaves nothing.
    new BackgroundMessageHandler((Object) null, null, null, "engine").logFormatted("x=%.2f", 1.5);
    new BackgroundMessageHandler((Object) null, null, null, null).logFormatted("y=%d", 2);
    assertEquals(List.of("x=1.50"), FlutterJNI.logged);
    Application app = RuntimeEnvironment.getApplication();
    // The library path is libflutter.so inside the application's directory named app_lib.
    File lib = new BackgroundMessageHandler().getNativeLibraryFile(app);
    assertEquals("libflutter.so", lib.getName());
    assertEquals("app_lib", lib.getParentFile().getName());
  }

  @Test
  public void deviceQueries() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Content sizing reads a boolean from the application's metadata; it is false with no metadata
    // and true once the flag is set.
    assertFalse(SharedUtils.isContentSizingEnabled(app));
    Bundle meta = new Bundle();
    meta.putBoolean("io.flutter.embedding.android.EnableContentSizing", true);
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
    assertTrue(SharedUtils.isContentSizingEnabled(app));

    // isWearOrChina caches each feature query in a static Boolean, so a field must be nulled
    // before its feature can be queried again.
    SharedUtils.isWatch = null;
    SharedUtils.isChinaDevice = null;
    assertFalse(SharedUtils.isWearOrChina(app));
    SharedUtils.isChinaDevice = null;
    shadowOf(app.getPackageManager()).setSystemFeature("cn.google", true);
    // With cn.google reported and the watch result still cached as false, the answer stays false;
    // it turns true only once the watch feature is also reported.
    assertFalse(SharedUtils.isWearOrChina(app));
    SharedUtils.isWatch = null;
    shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
    assertTrue(SharedUtils.isWearOrChina(app));

    IllegalStateException cause = new IllegalStateException("inside");
    // A RuntimeException wrapped in an InvocationTargetException is rethrown as the same instance,
    // while a NoSuchMethodException does not throw.
    assertSame(cause, assertThrows(IllegalStateException.class, () -> SharedUtils.logReflectionError("m", new InvocationTargetException(cause))));
    SharedUtils.logReflectionError("m", new NoSuchMethodException());
  }

  /**
   * The registry's only observer records every event, and the counters and sent flags are set
   * directly so each case starts from a known state.
   */
  static AppLifecycleTracker tracker(List<LifecycleEvent> seen, int resumed, int started) {
    LifecycleDispatcher registry = new LifecycleDispatcher(null);
    registry.observers.add((source, event) -> seen.add(event));
    AppLifecycleTracker tracker = new AppLifecycleTracker(registry);
    tracker.pauseSent = false;
    tracker.stopSent = false;
    tracker.resumedCount = resumed;
    tracker.startedCount = started;
    return tracker;
  }

  @Test
  public void delayedPauseThenStop() {
    List<LifecycleEvent> seen = new ArrayList<>();
    AppLifecycleTracker idle = tracker(seen, 0, 0);
    // Selector 10 runs the delayed check: with no resumed and no started activity, ON_PAUSE and
    // then ON_STOP are sent, and both flags are set.
    new TaskDispatcher(10, idle).run();
    assertEquals(List.of(ON_PAUSE, ON_STOP), seen);
    assertTrue(idle.pauseSent && idle.stopSent);

    seen.clear();
    new TaskDispatcher(10, tracker(seen, 1, 0)).run();
    assertTrue("a resumed activity holds both back", seen.isEmpty());
    AppLifecycleTracker started = tracker(seen, 0, 1);
    // With one started activity and none resumed, only ON_PAUSE goes out and stopSent stays false.
    new TaskDispatcher(10, started).run();
    assertEquals(List.of(ON_PAUSE), seen);
    assertFalse(started.stopSent);
  }

  @Test
  public void smallJobs() {
    DecorViewCallback decor = new DecorViewCallback(null);
    decor.pendingRunnable = () -> { throw new IllegalStateException(); };
    // Selector 3 runs decor's pending runnable and clears the field only when the runnable returns
    // normally.
    assertThrows(IllegalStateException.class, new TaskDispatcher(3, decor)::run);
    assertNotNull("a throwing runnable stays pending", decor.pendingRunnable);
    List<String> ran = new ArrayList<>();
    decor.pendingRunnable = () -> ran.add("drawn");
    new TaskDispatcher(3, decor).run();
    assertNull(decor.pendingRunnable);

    DeferredTask deferred = new DeferredTask(() -> ran.add("deferred"));
    // Selectors 4 and 5 run the deferred runnable and call the CompletionListener with a null
    // result.
    new TaskDispatcher(4, deferred).run();
    new TaskDispatcher(5, (CompletionListener) result -> ran.add("complete " + result)).run();

    TrackedService service = new TrackedService(() -> ran.add("refresh"));
    Object entry = new SimpleEntry<>(new ServiceKey(service), "v");
    // Selector 6 takes a map entry whose key wraps a service and calls refresh only while the
    // service is active, so the first run adds nothing and the second adds one "refresh".
    new TaskDispatcher(6, entry).run();
    service.active = true;
    new TaskDispatcher(6, entry).run();
    assertEquals(List.of("drawn", "deferred", "complete null", "refresh"), ran);

    FlutterJNI engine = new FlutterJNI();
    // Selector 7 asks the owner's engine for exactly one font prefetch.
    new TaskDispatcher(7, new FontPrefetchTask(new FontPrefetchTask.Owner(engine))).run();
    assertEquals(1, engine.fontPrefetches);

    boolean[] active = {true};
    // Selector 9 passes false to the StatusIndicator.
    new TaskDispatcher(9, (StatusIndicator) value -> active[0] = value).run();
    assertFalse(active[0]);
  }
}
