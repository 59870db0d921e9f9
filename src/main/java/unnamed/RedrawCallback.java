package unnamed;

/** Finishes an async surface redraw: once the renderer shows Flutter UI, runs drawingFinished and stops listening. */
public final class RedrawCallback implements io.flutter.embedding.engine.renderer.FlutterUiDisplayListener {
  public final SurfaceCallback owner;
  public final Runnable drawingFinished;

  public RedrawCallback(SurfaceCallback owner, Runnable drawingFinished) {
    this.owner = owner;
    this.drawingFinished = drawingFinished;
  }

  @Override
  public void onFlutterUiDisplayed() {
    drawingFinished.run();
    owner.renderer.removeIsDisplayingFlutterUiListener(this);
  }
}
