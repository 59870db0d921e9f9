package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.view.WindowInsets;
import androidx.window.sidecar.SidecarDisplayFeature;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Window insets compatibility, fold-feature filters and the window-token hand-off. */
@RunWith(RobolectricTestRunner.class)
public class FWindowsTest {
  @Test
  public void platformInsetsAreReportedCachedAndOverridden() {
    WindowInsets platform = new WindowInsets.Builder()
        .setStableInsets(Insets.of(10, 20, 30, 40))
        .setSystemWindowInsets(Insets.of(1, 2, 3, 4))
        .build();
    InsetsImpl insets = InsetsImpl.a(null, platform);
    WindowInsetsCompatApi21 holder = (WindowInsetsCompatApi21) insets.holder;
    EdgeInsets stable = holder.getStableInsets();
    assertEquals(EdgeInsets.a(10, 20, 30, 40), stable);
    assertSame(stable, holder.getStableInsets());
    assertEquals(EdgeInsets.a(1, 2, 3, 4), holder.getInsets());
    assertFalse(holder.isConsumed());

    InsetsImpl consumed = holder.getConsumedImpl();
    assertEquals(platform.consumeStableInsets().getStableInsetTop(), consumed.holder.getStableInsets().top);
    assertEquals(EdgeInsets.a(1, 2, 3, 4), consumed.holder.getInsets());
    InsetsImpl root = holder.getRootImpl();
    assertEquals(EdgeInsets.NONE, root.holder.getInsets());
    assertEquals(stable, holder.getStableInsets()); // this instance keeps its own insets

    EdgeInsets override = EdgeInsets.a(5, 5, 5, 5);
    holder.setInsetsOverride(override);
    assertSame(override, holder.getStableInsets());
  }

  @Test
  public void baseHoldersCompareByReportedValues() {
    InsetsHolder a = new InsetsHolder(new InsetsImplBase().build());
    InsetsHolder b = new InsetsHolder(new InsetsImplApi30().build());
    assertEquals(a, b);
    assertEquals(a.hashCode(), b.hashCode());
    assertEquals(EdgeInsets.NONE, a.getSafeInsets());
    assertNull(a.getDisplayCutout());
    assertNotEquals(a, InsetsImpl.a(null, new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 9, 0, 0)).build()).holder);
  }

  static SidecarDisplayFeature feature(int type, int width, int height) {
    SidecarDisplayFeature f = new SidecarDisplayFeature();
    f.setType(type);
    f.setRect(new Rect(0, 0, width, height));
    return f;
  }

  @Test
  public void foldFiltersKeepFoldsAndHingesWithAnArea() {
    Transformer isFold = FoldFeatureFilter.INSTANCE;
    assertEquals(false, isFold.apply(feature(0, 1, 1)));
    assertEquals(true, isFold.apply(feature(1, 1, 1)));
    assertEquals(true, isFold.apply(feature(2, 1, 1)));
    assertEquals(false, isFold.apply(feature(3, 1, 1)));
    Transformer hasRect = FoldFeatureFilter2.INSTANCE;
    assertEquals(false, hasRect.apply(feature(1, 0, 0)));
    assertEquals(true, hasRect.apply(feature(1, 0, 5)));
    assertEquals(1, FoldFeatureFilter2.INSTANCE.arity);
  }

  @Test
  public void attachHandsTheWindowTokenToTheSidecarOnce() {
    List<IBinder> registered = new ArrayList<>();
    x50 sidecar = new x50(registered::add);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    IBinder token = new Binder();
    activity.getWindow().getAttributes().token = token;
    View view = new View(activity);
    view.addOnAttachStateChangeListener(new WindowTokenListener(sidecar, activity));
    activity.setContentView(view);
    assertEquals(List.of(token), registered);
    assertSame(activity, sidecar.windows.get(token));
    activity.setContentView(new View(activity));
    activity.setContentView(view);
    assertEquals("the listener removed itself", 1, registered.size());

    activity.getWindow().getAttributes().token = null;
    View other = new View(activity);
    new WindowTokenListener(sidecar, activity).onViewAttachedToWindow(other);
    assertEquals(1, registered.size());
  }
}
