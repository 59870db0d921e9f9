package unnamed;

/** Large sources are fingerprinted in 4 MiB chunks. */
public final class ChunkMath {
  private ChunkMath() {}

  public static final long CHUNK = 4194304L;

  public static long chunkCount(long size) {
    return (size + CHUNK - 1) / CHUNK;
  }
}
