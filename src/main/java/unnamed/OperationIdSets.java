package unnamed;

import java.util.LinkedHashSet;
import java.util.regex.Pattern;

/** The fingerprint operation ids one lease has used (seenIds, at most 128) and those it cancelled (cancelledIds). */
public final class OperationIdSets {
  public final LinkedHashSet<String> seenIds = new LinkedHashSet<>();
  public final LinkedHashSet<String> cancelledIds = new LinkedHashSet<>();

  /** Admits an id for a new operation: never a cancelled one, and no 129th distinct one. */
  public void register(String operationId) {
    SharedUtils.requireTrue(Pattern.matches("[a-f0-9]{64}", operationId) && !cancelledIds.contains(operationId));
    if (!seenIds.contains(operationId)) {
      if (seenIds.size() >= 128) Check.failWith(StatusCode.CONFLICT);
      seenIds.add(operationId);
    }
  }
}
