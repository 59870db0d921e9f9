package unnamed;

import android.app.Activity;
import android.view.ViewTreeObserver;

/** Runs a pending runnable on the activity's decor view once it has drawn. */
public final class DecorViewCallback implements Runnable, ViewTreeObserver.OnDrawListener {
  public final Activity activity;
  public Runnable pendingRunnable;

  public DecorViewCallback(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onDraw() {
    if (pendingRunnable != null) activity.getWindow().getDecorView().post(this);
  }

  @Override
  public void run() {
    new TaskDispatcher(3, this).run();
  }
}
