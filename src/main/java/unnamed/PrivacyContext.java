package unnamed;

/** The privacy context of an event: the product it came from. */
public final class PrivacyContext {
  public final Integer productId;

  public PrivacyContext(Integer productId) {
    this.productId = productId;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PrivacyContext && java.util.Objects.equals(productId, ((PrivacyContext) o).productId);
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
