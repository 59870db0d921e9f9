package unnamed;

import android.view.DisplayCutout;

/** The display cutout a set of insets reports; equal when the platform cutouts are equal. */
public final class CutoutInfo {
  public final DisplayCutout cutout;

  public CutoutInfo(DisplayCutout cutout) {
    this.cutout = cutout;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CutoutInfo && java.util.Objects.equals(cutout, ((CutoutInfo) o).cutout);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hashCode(cutout);
  }
}
