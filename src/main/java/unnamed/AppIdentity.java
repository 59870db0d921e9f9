package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Who owns a saved source: origin and account under a scope tag. key is a file-name-safe digest of the three. */
public final class AppIdentity {
  public final String origin;
  public final String accountId;
  public final String scope;
  public final String key;

  public AppIdentity(String origin, String accountId, String scope) {
    this.origin = Objects.requireNonNull(origin);
    this.accountId = Objects.requireNonNull(accountId);
    this.scope = Objects.requireNonNull(scope);
    this.key = ObjectEquality.encodeBytes((origin + '\0' + accountId + '\0' + scope).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AppIdentity && ((AppIdentity) o).key.equals(key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }
}
