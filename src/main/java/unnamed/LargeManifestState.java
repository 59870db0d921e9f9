/*
 * An immutable record of chunked manifest progress, where offset counts finished chunks out of
 * ChunkMath.chunkCount(range.size). The constructor enforces its invariants, so every instance,
 * including those made by copy, satisfies them. Equality covers all six fields, and toString
 * exposes only the state.
 */
package unnamed;

public final class LargeManifestState {
  public final StoreConfig info;
  public final StoreCallback range;
  public final String name;
  public final long offset;
  public final String key;
  public final ManifestState state;
  public LargeManifestState(StoreConfig info, StoreCallback range, String name, long offset,
      String key, ManifestState state) {
    this.info = info;
    this.range = range;
    this.name = name;
    this.offset = offset;
    this.key = key;
    this.state = state;
    long l = ChunkMath.chunkCount(range.size);
    // offset must lie in [0, chunkCount], and both key and name must have text.
    SharedUtils.requireTrue(0 <= offset && offset <= l && ObjectEquality.hasText(key)
        && ObjectEquality.hasText(name));
    // Unless the state is CHANGED, READY must hold exactly when offset equals the chunk count. For
    // example, with 3 chunks, offset 3 requires READY and offset 2 forbids it.
    SharedUtils.requireTrue(state == ManifestState.CHANGED
        || (state == ManifestState.READY) == (offset == ChunkMath.chunkCount(range.size)));
  }
  public static LargeManifestState copy(LargeManifestState value, long offset, String key,
      ManifestState state, int mask) {
    // Mask bit 8 keeps the old offset and bit 16 keeps the old key. The state always comes from
    // the argument, and the result is checked again by the constructor.
    final long resultOffset = (mask & 8) != 0 ? value.offset : offset;
    final String resultKey = (mask & 16) != 0 ? value.key : key;
    return new LargeManifestState(value.info, value.range, value.name, resultOffset, resultKey, state);
  }
  @Override
  public boolean equals(Object param) {
    if (this != param) {
      if (!(param instanceof LargeManifestState)) {
        return false;
      }
      LargeManifestState other = (LargeManifestState) param;
      if (!this.info.equals(other.info)) {
        return false;
      }
      if (!ObjectEquality.areEqual(this.range, other.range)) {
        return false;
      }
      if (!this.name.equals(other.name)) {
        return false;
      }
      if (this.offset != other.offset) {
        return false;
      }
      if (!this.key.equals(other.key)) {
        return false;
      }
      if (this.state != other.state) {
        return false;
      }
      return true;
    }
    return true;
  }
  @Override
  public int hashCode() {
    int result = info.hashCode();
    result = result * 31 + range.hashCode();
    result = result * 31 + name.hashCode();
    result = result * 31 + Long.hashCode(offset);
    result = result * 31 + key.hashCode();
    result = result * 31 + state.hashCode();
    return result;
  }
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("LargeManifestState(");
    sb.append(state.name());
    // Only the state name is printed; all other fields are left out.
    sb.append(", redacted)");
    return sb.toString();
  }
}
