package unnamed;

/** Surface strategy from API 26: the view is visible from the start, so it only stops listening. */
public final class SurfaceStrategyApi26 implements SurfaceStrategy {
  public final SurfaceCallback owner;

  public SurfaceStrategyApi26(int kind, SurfaceCallback owner) {
    this.owner = owner;
  }

  @Override
  public void onFlutterUiDisplayed() {
    owner.renderer.removeIsDisplayingFlutterUiListener(this);
  }
}
