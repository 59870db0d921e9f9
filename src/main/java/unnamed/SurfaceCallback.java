/*
 * Forwards SurfaceHolder lifecycle events to an optional listener and ties asynchronous redraws to
 * the Flutter renderer. The surface strategy depends on the API level. Below Android O (API 26) a
 * legacy adapter is used and the view starts fully transparent; otherwise an API 26 strategy is
 * used. That strategy is registered as a display listener on the renderer when a renderer is
 * given.
 */
package unnamed;

import android.os.Build;
import android.view.SurfaceHolder;

public final class SurfaceCallback implements SurfaceHolder.Callback2 {
  public final FrameCallbackAdapter frameCallback;
  public final SurfaceHolder.Callback listener;
  public io.flutter.embedding.engine.renderer.FlutterRenderer renderer;
  public final android.view.View view;
  public final SurfaceStrategy surfaceStrategy;

  public SurfaceCallback(SurfaceHolder.Callback listener, android.view.View view, io.flutter.embedding.engine.renderer.FlutterRenderer renderer) {
    this.frameCallback = new FrameCallbackAdapter(3, this);
    boolean usingLegacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;

    this.surfaceStrategy = usingLegacy ? new CallbackAdapter(13, this) : new SurfaceStrategyApi26(15, this);
    this.listener = listener;
    this.renderer = renderer;
    this.view = view;

    if (usingLegacy) {
      this.view.setAlpha(0f);
    }
    // The renderer may be null, in which case no listener is registered here.
    if (renderer != null) renderer.addIsDisplayingFlutterUiListener(surfaceStrategy);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    SurfaceHolder.Callback listener = this.listener;
    // listener is final but may be null, so each forwarding callback checks it first.
    if (listener != null) {
      listener.surfaceCreated(holder);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    SurfaceHolder.Callback listener = this.listener;
    if (listener != null) {
      listener.surfaceChanged(holder, format, width, height);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    SurfaceHolder.Callback listener = this.listener;
    if (listener != null) {
      listener.surfaceDestroyed(holder);
    }
  }

  @Override
  public void surfaceRedrawNeeded(SurfaceHolder holder) {}

  @Override
  public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable drawingFinished) {
    // The renderer field is mutable, so it is read once into a local before the null check.
    var r = renderer;
    if (r == null) return;
    // drawingFinished is not called here; it is handed to a RedrawCallback registered with the
    // renderer. With no renderer, the method returns without calling it.
    r.addIsDisplayingFlutterUiListener(new RedrawCallback(this, drawingFinished));
  }
}
