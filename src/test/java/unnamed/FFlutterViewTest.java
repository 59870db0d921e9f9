package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import io.flutter.embedding.engine.renderer.e;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The Flutter view side: hover events to the accessibility bridge, surface events to the renderer. */
@RunWith(RobolectricTestRunner.class)
public class FFlutterViewTest {
  final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void hoverEventsGoToTheBridgeFirst() {
    AccessibilityHoverView view = new AccessibilityHoverView(context, 10, 20, 0);
    MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0);
    assertFalse(view.onHoverEvent(hover));
    io.flutter.view.b bridge = new io.flutter.view.b();
    view.bridgeHolder = new k0(bridge);
    bridge.handles = true;
    assertTrue(view.onHoverEvent(hover));
    assertSame(hover, bridge.lastEvent);
    bridge.handles = false;
    assertFalse(view.onHoverEvent(hover));
  }

  static final class Recorder implements SurfaceHolder.Callback {
    final List<String> calls = new ArrayList<>();

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      calls.add("created");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      calls.add("changed " + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      calls.add("destroyed");
    }
  }

  @Test
  public void surfaceEventsAndRedrawsReachListenerAndRenderer() {
    Recorder recorder = new Recorder();
    View view = new View(context);
    e renderer = new e();
    SurfaceCallback callback = new SurfaceCallback(recorder, view, renderer);
    assertEquals(1f, view.getAlpha(), 0f);
    callback.surfaceCreated(null);
    callback.surfaceChanged(null, 1, 640, 480);
    callback.surfaceDestroyed(null);
    callback.surfaceRedrawNeeded(null);
    assertEquals(List.of("created", "changed 640x480", "destroyed"), recorder.calls);

    List<String> finished = new ArrayList<>();
    callback.surfaceRedrawNeededAsync(null, () -> finished.add("drawn"));
    assertTrue(finished.isEmpty());
    renderer.c();
    assertEquals(List.of("drawn"), finished);
    assertTrue(renderer.listeners.isEmpty());
    callback.surfaceRedrawNeededAsync(null, () -> finished.add("again"));
    assertEquals("a displaying renderer finishes at once", List.of("drawn", "again"), finished);

    SurfaceCallback detached = new SurfaceCallback(null, view, null);
    detached.surfaceCreated(null);
    detached.surfaceRedrawNeededAsync(null, () -> finished.add("never"));
    assertEquals(2, finished.size());
  }

  @Test
  public void belowApi26TheViewStaysHiddenUntilTheFirstFrame() {
    int sdk = Build.VERSION.SDK_INT;
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
    try {
      View view = new View(context);
      e renderer = new e();
      new SurfaceCallback(new Recorder(), view, renderer);
      assertEquals(0f, view.getAlpha(), 0f);
      renderer.c();
      assertEquals(1f, view.getAlpha(), 0f);
      assertTrue(renderer.listeners.isEmpty());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
