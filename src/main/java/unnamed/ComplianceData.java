/*
 * Value object wrapping a privacy context, with the product-id origin fixed to EVENT_OVERRIDE.
 */
package unnamed;

public final class ComplianceData extends ComplianceDataBase {
  public final PrivacyContext privacyContext;

  public ComplianceData(PrivacyContext context) {
    super();
    OverrideMode productIdOrigin = OverrideMode.EVENT_OVERRIDE;
    this.privacyContext = context;
  }

  @Override
  public final boolean equals(Object other) {
    // The origin is the same constant for every instance, so equality in effect compares only
    // privacyContext.
    if (other == this) {
      return true;
    }
    if (other instanceof ComplianceDataBase) {
      ComplianceData that = (ComplianceData) other;
      return this.privacyContext.equals(that.privacyContext) &&
          OverrideMode.EVENT_OVERRIDE.equals(OverrideMode.EVENT_OVERRIDE);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Mixes privacyContext's hash with the constant origin's hash using the 1000003 multiplier, so
    // equal contexts give equal hashes, matching equals.
    int hash = (1000003 ^ this.privacyContext.hashCode()) * 1000003;
    return hash ^ OverrideMode.EVENT_OVERRIDE.hashCode();
  }

  @Override
  public final String toString() {
    return "ComplianceData{privacyContext=" + this.privacyContext + ", productIdOrigin=" + OverrideMode.EVENT_OVERRIDE + "}";
  }
}
