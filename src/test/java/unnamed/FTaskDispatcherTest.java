package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import io.flutter.embedding.engine.FlutterJNI;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** TaskDispatcher's posted small jobs: kinds 3 to 7, 9 and 10. */
@RunWith(RobolectricTestRunner.class)
public class FTaskDispatcherTest {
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
    new TaskDispatcher(10, idle).run();
    assertEquals(List.of(LifecycleEvent.ON_PAUSE, LifecycleEvent.ON_STOP), seen);
    assertTrue(idle.pauseSent && idle.stopSent);

    seen.clear();
    new TaskDispatcher(10, tracker(seen, 1, 0)).run();
    assertTrue("a resumed activity holds both back", seen.isEmpty());
    AppLifecycleTracker started = tracker(seen, 0, 1);
    new TaskDispatcher(10, started).run();
    assertEquals(List.of(LifecycleEvent.ON_PAUSE), seen);
    assertFalse(started.stopSent);
  }

  @Test
  public void smallJobs() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    DecorViewCallback decor = new DecorViewCallback(activity);
    decor.pendingRunnable = () -> {
      throw new IllegalStateException("draw failed");
    };
    try {
      new TaskDispatcher(3, decor).run();
      fail();
    } catch (IllegalStateException expected) {
    }
    assertNotNull("a throwing runnable stays pending", decor.pendingRunnable);
    List<String> ran = new ArrayList<>();
    decor.pendingRunnable = () -> ran.add("drawn");
    new TaskDispatcher(3, decor).run();
    new TaskDispatcher(3, decor).run();
    assertNull(decor.pendingRunnable);

    DeferredTask deferred = new DeferredTask(() -> ran.add("deferred"));
    new TaskDispatcher(4, deferred).run();
    new TaskDispatcher(4, deferred).run();
    new TaskDispatcher(5, (CompletionListener) result -> ran.add("complete " + result)).run();
    assertEquals(List.of("drawn", "deferred", "complete null"), ran);

    TrackedService service = new TrackedService(() -> ran.add("refresh"));
    new TaskDispatcher(6, new SimpleEntry<>(new ServiceKey(service), "v")).run();
    service.active = true;
    new TaskDispatcher(6, new SimpleEntry<>(new ServiceKey(service), "v")).run();
    assertEquals("refresh", ran.get(3));
    assertEquals(4, ran.size());

    FlutterJNI engine = new FlutterJNI();
    new TaskDispatcher(7, new FontPrefetchTask(new FontPrefetchTask.Owner(engine))).run();
    assertEquals(1, engine.fontPrefetches);

    boolean[] active = {true};
    new TaskDispatcher(9, (StatusIndicator) value -> active[0] = value).run();
    assertFalse(active[0]);
  }
}
