package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Records the one reply a call gets, for tests. */
public final class Reply implements ResultCallback {
  public int count;
  public Object value;
  public String code;
  public String message;
  public boolean notImplemented;

  @Override
  public void success(Object result) {
    count++;
    value = result;
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    count++;
    code = errorCode;
    message = errorMessage;
  }

  @Override
  public void notImplemented() {
    count++;
    notImplemented = true;
  }

  /** Runs the main looper until the reply arrives or ten seconds pass. */
  public Reply await() {
    long end = System.currentTimeMillis() + 10_000;
    while (count == 0 && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (count == 0) Thread.yield();
    }
    return this;
  }
}
