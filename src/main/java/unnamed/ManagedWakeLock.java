/*
 * Wraps one partial wake lock. All acquire and release calls lock on the shared lock object, and
 * referenceCounted mirrors the wake lock's own counting mode.
 */
package unnamed;

import android.content.Context;
import android.os.PowerManager;

/** A partial wake lock held while a woken service works. */
public final class ManagedWakeLock {
  public final Object lock = new Object();
  public final PowerManager.WakeLock wakeLock;
  /**
   * Starts true because platform wake locks are reference counted by default. It changes only
   * through setReferenceCounted.
   */
  private boolean referenceCounted = true;

  public ManagedWakeLock(Context context) {
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:com.google.firebase.iid.WakeLockHolder");
  }

  public boolean getReferenceCounted() {
    return referenceCounted;
  }

  public void setReferenceCounted(boolean counted) {
    referenceCounted = counted;
    wakeLock.setReferenceCounted(counted);
  }

  public void acquire() {
    synchronized (lock) {
      wakeLock.acquire();
    }
  }

  public void release() {
    synchronized (lock) {
      // The isHeld check turns a release with nothing held into a no-op instead of an exception
      // from WakeLock.release.
      if (wakeLock.isHeld()) wakeLock.release();
    }
  }
}
