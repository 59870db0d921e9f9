package unnamed;

import android.view.WindowInsets;

/** Builds empty insets through the platform builder (API 29 and up). */
public class InsetsImplApi29 extends InsetsImplBase {
  public final WindowInsets.Builder builder = new WindowInsets.Builder();

  @Override
  public InsetsImpl build() {
    return InsetsImpl.wrap(null, builder.build());
  }
}
