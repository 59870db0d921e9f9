package unnamed;

import java.util.LinkedHashSet;
import java.util.regex.Pattern;

/** The fingerprint operation ids one lease has used (first, at most 128) and those it cancelled (second). */
public final class OperationIdSets {
  public final LinkedHashSet<String> first = new LinkedHashSet<>();
  public final LinkedHashSet<String> second = new LinkedHashSet<>();

  /** Admits an id for a new operation: never a cancelled one, and no 129th distinct one. */
  public void register(String operationId) {
    SharedUtils.requireTrue(Pattern.matches("[a-f0-9]{64}", operationId) && !second.contains(operationId));
    if (!first.contains(operationId)) {
      if (first.size() >= 128) Check.failWith(StatusCode.CONFLICT);
      first.add(operationId);
    }
  }
}
