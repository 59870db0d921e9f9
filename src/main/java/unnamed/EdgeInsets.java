package unnamed;

/** Immutable left, top, right and bottom insets in pixels. */
public final class EdgeInsets {
  public static final EdgeInsets NONE = new EdgeInsets(0, 0, 0, 0);
  public final int left, top, right, bottom;

  private EdgeInsets(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  /** The insets for the four sides; all zero gives NONE. */
  public static EdgeInsets of(int left, int top, int right, int bottom) {
    return (left | top | right | bottom) == 0 ? NONE : new EdgeInsets(left, top, right, bottom);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof EdgeInsets)) return false;
    EdgeInsets e = (EdgeInsets) o;
    return left == e.left && top == e.top && right == e.right && bottom == e.bottom;
  }

  @Override
  public int hashCode() {
    return ((left * 31 + top) * 31 + right) * 31 + bottom;
  }
}
