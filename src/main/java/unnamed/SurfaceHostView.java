package unnamed;

import android.content.Context;
import android.view.View;

/** A view of a fixed size that shows a Flutter surface. */
public class SurfaceHostView extends View {
  public final int width;
  public final int height;

  public SurfaceHostView(Context context, int width, int height, int kind) {
    super(context);
    this.width = width;
    this.height = height;
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    setMeasuredDimension(width, height);
  }
}
