package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

public final class FoldFeatureFilter 
  extends FunctionBase 
  implements Transformer {
  public static final FoldFeatureFilter INSTANCE = 
    new FoldFeatureFilter(1);
  /**
   * Keeps SidecarDisplayFeature.TYPE_FOLD and TYPE_HINGE and rejects every other type. The
   * result is boxed so apply can return it as Object.
   */
  public final Boolean isFoldFeature(SidecarDisplayFeature feature) {
    return 
      feature.getType() == SidecarDisplayFeature.TYPE_FOLD 
        || feature.getType() == SidecarDisplayFeature.TYPE_HINGE;
  }
  @Override
  public final Object apply(Object p1) {
    return 
      isFoldFeature((SidecarDisplayFeature)p1);
  }

  public FoldFeatureFilter(int i) {
    super(i);
  }
}
