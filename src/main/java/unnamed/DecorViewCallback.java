package unnamed;

import android.app.Activity;
import android.view.ViewTreeObserver;

/** Runs a pending runnable on the activity's decor view once it has drawn. */
public final class DecorViewCallback implements Runnable, ViewTreeObserver.OnDrawListener {
  public final Activity i;
  public Runnable pendingRunnable;

  public DecorViewCallback(Activity i) {
    this.i = i;
  }

  @Override
  public void onDraw() {
    if (pendingRunnable != null) i.getWindow().getDecorView().post(this);
  }

  @Override
  public void run() {
    new TaskDispatcher(3, this).run();
  }
}
