package unnamed;

import android.view.Choreographer;

/** Frame callback of a surface (kind 3): redraws the surface's view on the next frame. */
public final class FrameCallbackAdapter implements Choreographer.FrameCallback {
  public final SurfaceCallback owner;

  public FrameCallbackAdapter(int kind, SurfaceCallback owner) {
    this.owner = owner;
  }

  @Override
  public void doFrame(long frameTimeNanos) {
    owner.view.invalidate();
  }
}
