package unnamed;

/** Surface strategy from API 26: the view is visible from the start, so it only stops listening. */
public final class LegacyCallbackAdapter implements SurfaceStrategy {
  public final SurfaceCallback owner;

  public LegacyCallbackAdapter(int kind, SurfaceCallback owner) {
    this.owner = owner;
  }

  @Override
  public void onDisplayed() {
    owner.renderer.removeIsDisplayingFlutterUiListener(this);
  }
}
