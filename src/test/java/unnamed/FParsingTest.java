package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;
import androidx.window.sidecar.SidecarInterface;
import androidx.window.sidecar.SidecarProvider;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Parsers, the index and argument checks and the small value helpers. */
@RunWith(RobolectricTestRunner.class)
public class FParsingTest {
  @Test
  public void parseLongCoversTheWholeRangeAndRejectsTheRest() {
    assertEquals(Long.valueOf(Long.MIN_VALUE), LongParser.parseLong("-9223372036854775808"));
    assertEquals(Long.valueOf(Long.MAX_VALUE), LongParser.parseLong("+9223372036854775807"));
    assertEquals(Long.valueOf(1024), LongParser.parseLong("1024"));
    for (String bad : new String[] {"9223372036854775808", "-9223372036854775809", "+", "", "1a", "99999999999999999999"}) {
      assertNull(bad, LongParser.parseLong(bad));
    }
  }

  @Test
  public void sidecarVersionComesFromTheDevice() {
    SidecarProvider.apiVersion = "1.2.3-beta";
    VersionInfo version = SidecarSupport.getSidecarVersion();
    assertEquals(1, version.major);
    assertEquals(3, version.patch);
    assertEquals("beta", version.description);
    SidecarProvider.apiVersion = "1.2";
    assertNull(SidecarSupport.getSidecarVersion());
    SidecarProvider.apiVersion = "";
    assertNull(SidecarSupport.getSidecarVersion());
    SidecarProvider.apiVersion = null; // the device has no sidecar
    assertNull(SidecarSupport.getSidecarVersion());

    Context context = RuntimeEnvironment.getApplication();
    SidecarProvider.impl = token -> {};
    assertSame(SidecarProvider.impl, SidecarSupport.getSidecarInterface(context));
    assertSame(context.getApplicationContext(), SidecarProvider.lastContext);
    try {
      SidecarSupport.getSidecarInterface(null);
      fail();
    } catch (NullPointerException expected) {
    }
  }

  static String message(Runnable r, Class<? extends RuntimeException> type) {
    try {
      r.run();
    } catch (RuntimeException e) {
      assertEquals(type, e.getClass());
      return e.getMessage();
    }
    return "passed";
  }

  @Test
  public void indexChecksReportTheFirstProblem() {
    assertEquals("end index (1) must not be less than start index (2)", message(() -> SharedUtils.checkPositionIndexes(2, 1, 5), IndexOutOfBoundsException.class));
    assertEquals("start index (-1) must not be negative", message(() -> SharedUtils.checkPositionIndexes(-1, 1, 5), IndexOutOfBoundsException.class));
    assertEquals("end index (6) must not be greater than size (5)", message(() -> SharedUtils.checkPositionIndexes(0, 6, 5), IndexOutOfBoundsException.class));
    assertEquals("index (-1) must not be negative", message(() -> SharedUtils.checkElementIndex(-1, 5), IndexOutOfBoundsException.class));
    assertEquals("negative size: -1", message(() -> SharedUtils.checkElementIndex(0, -1), IllegalArgumentException.class));
    assertEquals("toIndex (6) is greater than size (5).", message(() -> SharedUtils.checkFromToIndex(6, 5), IndexOutOfBoundsException.class));
    assertEquals("passed", message(() -> SharedUtils.checkFromToIndex(5, 5), IndexOutOfBoundsException.class));
    assertEquals("Invalid input received", message(() -> ProfileUtils.interleave("abc", "d"), IllegalArgumentException.class));
    assertEquals("abcde", ProfileUtils.interleave("ace", "bd"));
  }

  @Test
  public void valueHelpers() throws Exception {
    assertEquals(new Label("a"), new Label("a"));
    assertNotEquals(new Label("a"), new Label("b"));
    assertNotEquals(new Label(null), new Label("b"));
    assertEquals(new CompositeKey(null, null, "p"), new CompositeKey(null, null, "p"));
    assertNotEquals(new CompositeKey(null, null, "p"), new CompositeKey(null, null, "q"));

    byte[] stored = {1, 2};
    PreferenceKey key = new PreferenceKey("k");
    ValueBundle bundle = new ValueBundle(Collections.singletonMap(key, stored));
    byte[] copy = (byte[]) SharedUtils.getOrDefault(bundle, key, null);
    assertArrayEquals(stored, copy);
    assertNotSame(stored, copy);
    assertEquals("d", SharedUtils.getOrDefault(new ValueBundle(Collections.singletonMap(key, null)), key, "d"));
    assertArrayEquals(new long[] {1, 2}, SharedUtils.toLongArray(new int[] {1, 2}));
    long[] longs = {3};
    assertSame(longs, SharedUtils.toLongArray(longs));
    assertNull(SharedUtils.toLongArray("x"));

    assertEquals(-3, ProfileUtils.binarySearch(new int[] {1, 3, 5}, 3, 4));
    assertFalse(ProfileUtils.isNotUtf8ContinuationByte((byte) 0xBF));
    assertTrue(ProfileUtils.isNotUtf8ContinuationByte((byte) 0xC0));
    assertTrue(ProfileUtils.returnTypeMatches(Bundle.class.getMethod("size"), kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(int.class)));
    assertFalse(ProfileUtils.guardReflection("missing", () -> {
      throw FParsingTest.<RuntimeException>sneaky(new NoSuchMethodException());
    }));
    assertTrue(ProfileUtils.guardReflection("fine", () -> true));
  }

  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
    throw (T) t;
  }
}
