/*
 * Immutable value carrier for a name, an options object, a nullable Boolean flag and a raw map of
 * constants. It compares, hashes and prints these four fields. equals and hashCode both go through
 * ObjectEquality helpers, so null fields are handled the same way in both.
 */
package unnamed;

import java.util.Map;

public final class CoreInitializeResponse {
  public final String name;
  public final CoreOptions options;
  public final Boolean automaticDataCollectionEnabled;
  public final Map pluginConstants;

  public CoreInitializeResponse(
      String name,
      CoreOptions options,
      Boolean isAutomaticDataCollectionEnabled,
      Map pluginConstants) {
    this.name = name;
    this.options = options;
    this.automaticDataCollectionEnabled = isAutomaticDataCollectionEnabled;
    this.pluginConstants = pluginConstants;
  }

  @Override
  public boolean equals(Object other) {
    // The classes must match exactly, not through instanceof, so a subclass instance never
    // compares equal. A null argument falls through to false.
    if (other != null && other.getClass().equals(CoreInitializeResponse.class)) {
      if (this != other) {
        CoreInitializeResponse that = (CoreInitializeResponse) other;
        return ObjectEquality.equal(this.name, that.name)
            && ObjectEquality.equal(this.options, that.options)
            && ObjectEquality.equal(
                this.automaticDataCollectionEnabled,
                that.automaticDataCollectionEnabled)
            && ObjectEquality.equal(this.pluginConstants, that.pluginConstants);
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Seeds the hash with the class's own hash code. It then folds in name, options, flag and
    // constants in that order, multiplying by 31 before each field is added.
    int hash = CoreInitializeResponse.class.hashCode();
    int partial = (hash * 31 + ObjectEquality.hashOf(this.name)) * 31;
    hash = partial + ObjectEquality.hashOf(this.options);
    partial = hash * 31;
    hash = partial + ObjectEquality.hashOf(this.automaticDataCollectionEnabled);
    return hash * 31 + ObjectEquality.hashOf(this.pluginConstants);
  }

  @Override
  public String toString() {
    // The flag is printed under the label isAutomaticDataCollectionEnabled, which differs from the
    // field name.
    return "CoreInitializeResponse(name="
        + this.name
        + ", options="
        + this.options
        + ", isAutomaticDataCollectionEnabled="
        + this.automaticDataCollectionEnabled
        + ", pluginConstants="
        + this.pluginConstants
        + ")";
  }
}
