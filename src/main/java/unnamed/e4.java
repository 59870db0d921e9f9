package unnamed;

/** The privacy context of an event: the product it came from. */
public final class e4 {
  public final Integer productId;

  public e4(Integer productId) {
    this.productId = productId;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof e4 && java.util.Objects.equals(productId, ((e4) o).productId);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hashCode(productId);
  }

  @Override
  public String toString() {
    return "PrivacyContext{productId=" + productId + "}";
  }
}
