package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import com.halabtech.htufiles.R;
import java.lang.ref.WeakReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Unhandled-key pre-dispatch below API 28 and the activity-animation attribute lookup. */
@RunWith(RobolectricTestRunner.class)
public class FKeysTest {
  @Test
  public void belowApi28KeyUpGoesToTheViewThatCapturedTheKey() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    View root = new View(activity);
    View receiver = new View(activity);
    activity.setContentView(receiver);
    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
    KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);

    assertFalse(ProfileUtils.dispatchUnhandledKey(root, down));
    assertNull("API 28 and up keep no state", root.getTag(R.id.tag_unhandled_key_event_manager));

    int sdk = Build.VERSION.SDK_INT;
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
    try {
      assertFalse(ProfileUtils.dispatchUnhandledKey(root, down));
      UnhandledKeyManager state = (UnhandledKeyManager) root.getTag(R.id.tag_unhandled_key_event_manager);
      assertSame(down, state.lastEvent.get());
      SparseArray<WeakReference<View>> captured = state.capturedKeys;
      captured.put(KeyEvent.KEYCODE_A, new WeakReference<>(receiver));
      assertFalse("the same event object is not dispatched twice", ProfileUtils.dispatchUnhandledKey(root, down));
      assertTrue(ProfileUtils.dispatchUnhandledKey(root, up));
      assertEquals("key up releases the capture", 0, captured.size());
      assertFalse(ProfileUtils.dispatchUnhandledKey(root, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void activityAnimationAttributes() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertNotEquals(-1, ProfileUtils.getResourceIdFromAttr(activity, android.R.attr.activityOpenEnterAnimation));
    assertEquals(-1, ProfileUtils.getResourceIdFromAttr(activity, android.R.attr.layout_gravity));
  }
}
