/*
 * Robolectric tests for view and window glue: platform WindowInsets wrapped into holders that
 * cache, consume and override values; sidecar display features filtered down to folds and hinges
 * with an area; an attach listener that passes the window token to the sidecar once; and
 * Flutter-side views whose hover and surface events route to an accessibility bridge and a
 * renderer. The helper atSdk swaps Build.VERSION.SDK_INT for one block so paths for older API
 * levels run. The last test drives the pre-28 unhandled key dispatch, whose state is kept as a
 * view tag.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProfileUtils.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.*;
import android.util.SparseArray;
import android.view.*;
import androidx.window.sidecar.SidecarDisplayFeature;
import com.halabtech.htufiles.R;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Views and windows: insets, fold features, window tokens, the Flutter view side and unhandled keys. */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest {
  final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void platformInsetsAreReportedCachedAndOverridden() {
    WindowInsets platform = new WindowInsets.Builder()
        .setStableInsets(Insets.of(10, 20, 30, 40))
        .setSystemWindowInsets(Insets.of(1, 2, 3, 4))
        .build();
    InsetsImpl insets = InsetsImpl.wrap(null, platform);
    // The cast shows that wrapping a platform WindowInsets is expected to pick the API 21 holder
    // class.
    WindowInsetsCompatApi21 holder = (WindowInsetsCompatApi21) insets.holder;
    EdgeInsets stable = holder.getStableInsets();
    assertEquals(EdgeInsets.of(10, 20, 30, 40), stable);
    // A second call returns the very same object, so the first result is cached rather than
    // rebuilt.
    assertSame(stable, holder.getStableInsets());

    InsetsImpl consumed = holder.getConsumedImpl();
    // The consumed copy must report the top edge that the platform's own consumeStableInsets
    // gives.
    assertEquals(platform.consumeStableInsets().getStableInsetTop(), consumed.holder.getStableInsets().top);
    InsetsImpl root = holder.getRootImpl();
    assertEquals(EdgeInsets.NONE, root.holder.getInsets());

    EdgeInsets override = EdgeInsets.of(5, 5, 5, 5);
    holder.setInsetsOverride(override);
    // Once an override is set, it is returned as is, in place of the cached platform value.
    assertSame(override, holder.getStableInsets());
  }

  @Test
  public void baseHoldersCompareByReportedValues() {
    InsetsHolder a = new InsetsHolder(new InsetsImplBase().build());
    InsetsHolder b = new InsetsHolder(new InsetsImplApi30().build());
    // Holders built from two different impl classes are equal and hash alike when both report the
    // same values, so equality goes by values, not by class.
    assertEquals(a, b);
    assertEquals(a.hashCode(), b.hashCode());
    // A single nonzero system window top of 9 is enough to make the holders differ.
    assertNotEquals(a, InsetsImpl.wrap(null, new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 9, 0, 0)).build()).holder);
  }

  /**
   * The rect starts at the origin, so a width and height of 0 give an empty rect.
   */
  static SidecarDisplayFeature feature(int type, int width, int height) {
    SidecarDisplayFeature f = new SidecarDisplayFeature();
    f.setType(type);
    f.setRect(new Rect(0, 0, width, height));
    return f;
  }

  @Test
  public void foldFiltersKeepFoldsAndHingesWithAnArea() {
    Transformer isFold = FoldFeatureFilter.INSTANCE;
    // Type 0 is neither TYPE_FOLD (1) nor TYPE_HINGE (2) of the sidecar class, so it is dropped.
    assertEquals(false, isFold.apply(feature(0, 1, 1)));
    assertEquals(true, isFold.apply(feature(1, 1, 1)));
    assertEquals(true, isFold.apply(feature(2, 1, 1)));
    Transformer hasRect = NonEmptyRectFilter.INSTANCE;
    assertEquals(false, hasRect.apply(feature(1, 0, 0)));
    // A rect 0 wide but 5 tall passes; among these cases only the 0 by 0 rect is rejected.
    assertEquals(true, hasRect.apply(feature(1, 0, 5)));
  }

  @Test
  public void attachHandsTheWindowTokenToTheSidecarOnce() {
    List<IBinder> registered = new ArrayList<>();
    SidecarWindowBackend sidecar = new SidecarWindowBackend(registered::add);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    IBinder token = new Binder();
    // The listener takes the token from the activity window's attributes, as the null case below
    // shows, so it is set before the view attaches.
    activity.getWindow().getAttributes().token = token;
    View view = new View(activity);
    view.addOnAttachStateChangeListener(new WindowTokenListener(sidecar, activity));
    activity.setContentView(view);
    assertEquals(List.of(token), registered);
    // Swapping the view out and back in attaches it again; the count stays 1 because the listener
    // dropped itself after the first attach.
    activity.setContentView(new View(activity));
    activity.setContentView(view);
    assertEquals("the listener removed itself", 1, registered.size());

    activity.getWindow().getAttributes().token = null;
    // With no token on the window, an attach registers nothing.
    new WindowTokenListener(sidecar, activity).onViewAttachedToWindow(new View(activity));
    assertEquals(1, registered.size());
  }

  @Test
  public void hoverEventsGoToTheBridgeFirst() {
    AccessibilityHoverView view = new AccessibilityHoverView(context, 10, 20, 0);
    MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0);
    // With no engine attachment yet, hover is not handled.
    assertFalse(view.onHoverEvent(hover));
    io.flutter.view.AccessibilityBridge bridge = new io.flutter.view.AccessibilityBridge();
    view.bridgeHolder = new EngineAttachment(bridge);
    bridge.handles = true;
    // Once attached, the result follows the bridge's answer both ways.
    assertTrue(view.onHoverEvent(hover));
    bridge.handles = false;
    assertFalse(view.onHoverEvent(hover));
  }

  /**
   * The finally restores the real level even when an assertion inside body throws, so later tests
   * see the runner's SDK.
   */
  static void atSdk(int sdk, Runnable body) {
    int real = Build.VERSION.SDK_INT;
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    try {
      body.run();
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
    }
  }

  static final class Recorder implements SurfaceHolder.Callback {
    final List<String> calls = new ArrayList<>();

    @Override public void surfaceCreated(SurfaceHolder holder) { calls.add("created"); }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { calls.add("changed " + width + "x" + height); }

    @Override public void surfaceDestroyed(SurfaceHolder holder) { calls.add("destroyed"); }
  }

  @Test
  public void surfaceEventsAndRedrawsReachListenerAndRenderer() {
    Recorder recorder = new Recorder();
    View view = new View(context);
    FlutterRenderer renderer = new FlutterRenderer();
    SurfaceCallback callback = new SurfaceCallback(recorder, view, renderer);
    // At the runner's default level the constructor leaves the view fully visible, unlike the API
    // 25 case below.
    assertEquals(1f, view.getAlpha(), 0f);
    callback.surfaceCreated(null);
    callback.surfaceChanged(null, 1, 640, 480);
    callback.surfaceDestroyed(null);
    assertEquals(List.of("created", "changed 640x480", "destroyed"), recorder.calls);

    List<String> finished = new ArrayList<>();
    callback.surfaceRedrawNeededAsync(null, () -> finished.add("drawn"));
    // The completion is held until the renderer shows its first frame; once it has run, the
    // renderer keeps no listener.
    assertTrue(finished.isEmpty());
    renderer.showFirstFrame();
    assertEquals(List.of("drawn"), finished);
    assertTrue(renderer.listeners.isEmpty());

    // With no listener and no renderer, surface events go nowhere and the redraw completion is
    // never called.
    SurfaceCallback detached = new SurfaceCallback(null, view, null);
    detached.surfaceCreated(null);
    detached.surfaceRedrawNeededAsync(null, () -> finished.add("never"));
    assertEquals(1, finished.size());

    atSdk(25, () -> { // below API 26 the view stays hidden until the first frame
      View hidden = new View(context);
      FlutterRenderer shown = new FlutterRenderer();
      new SurfaceCallback(null, hidden, shown);
      assertEquals(0f, hidden.getAlpha(), 0f);
      // The first-frame listener restores alpha 1 and then unregisters itself from the renderer.
      shown.showFirstFrame();
      assertEquals(1f, hidden.getAlpha(), 0f);
      assertTrue(shown.listeners.isEmpty());
    });
  }

  @Test
  public void unhandledKeysBelowApi28AndAttributeLookup() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    View root = new View(activity);
    View receiver = new View(activity);
    activity.setContentView(receiver);
    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
    KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);

    assertFalse(dispatchUnhandledKey(root, down));
    assertNull("API 28 and up keep no state", root.getTag(R.id.tag_unhandled_key_event_manager));

    // API 27 takes the older path, which keeps an UnhandledKeyManager as a tag on the root view.
    atSdk(27, () -> {
      assertFalse(dispatchUnhandledKey(root, down));
      UnhandledKeyManager state = (UnhandledKeyManager) root.getTag(R.id.tag_unhandled_key_event_manager);
      // The manager holds the last event it saw through a weak reference, which is how a repeat of
      // the same object is spotted.
      assertSame(down, state.lastEvent.get());
      SparseArray<WeakReference<View>> captured = state.capturedKeys;
      // Key A is put in the captured map by hand so the up event has a view to go to.
      captured.put(KeyEvent.KEYCODE_A, new WeakReference<>(receiver));
      assertFalse("the same event object is not dispatched twice", dispatchUnhandledKey(root, down));
      // An up event for a captured key goes to the capturing view and is reported handled.
      assertTrue(dispatchUnhandledKey(root, up));
      assertEquals("key up releases the capture", 0, captured.size());
      // A fresh up event for A now finds no capture and is not handled.
      assertFalse(dispatchUnhandledKey(root, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    });
    // A theme attribute that resolves gives its resource id; layout_gravity is not set in the
    // activity theme, so -1 comes back.
    assertNotEquals(-1, getResourceIdFromAttr(activity, android.R.attr.activityOpenEnterAnimation));
    assertEquals(-1, getResourceIdFromAttr(activity, android.R.attr.layout_gravity));
  }
}
