package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One fingerprint operation. SCAN digests the source chunk by chunk into the digest file and a checkpoint
 * whose key chains the digests, resuming from a saved checkpoint; VERIFY re-reads a READY manifest and
 * compares every chunk. Each step handles one 4 MiB chunk; only one step runs at a time.
 */
public final class FingerprintSession {
  public final FingerprintMode mode;
  public final AtomicBoolean cancelled = new AtomicBoolean(false);
  public final AtomicBoolean closed = new AtomicBoolean(false);
  // true from creation until the begin call's reply, then during each step
  private final AtomicBoolean running = new AtomicBoolean(true);
  private long verified;

  public FingerprintSession(FingerprintMode mode) {
    this.mode = mode;
  }

  /** Claims the next step; fails while a call is in flight or once the operation ended. */
  public void nextStep() {
    if (closed.get() || cancelled.get() || !running.compareAndSet(false, true)) Check.fail("Check failed.");
  }

  public void release() {
    running.set(false);
  }

  /** Reports success only for an operation that was not cancelled meanwhile. */
  public void finish() {
    if (cancelled.get()) Check.fail("Check failed.");
  }

  public FingerprintResult beginFingerprint(FingerprintReadSession session) {
    ManifestStore store = session.store;
    long chunks = ChunkMath.chunkCount(store.range.size);
    LargeManifestState state = (LargeManifestState) session.execute(() -> {
      LargeManifestState saved = store.load();
      if (mode == FingerprintMode.VERIFY) {
        if (saved == null || saved.state != ManifestState.READY || !saved.range.equals(store.range)) Check.failWith(StatusCode.CONFLICT);
        return saved;
      }
      if (saved != null && saved.state != ManifestState.CHANGED && saved.range.equals(store.range)) return saved;
      LargeManifestState fresh = new LargeManifestState(store.config, store.range, store.config.sourceId, 0, ObjectEquality.encodeBytes(store.aad), chunks == 0 ? ManifestState.READY : ManifestState.SCANNING);
      store.save(fresh);
      return fresh;
    });
    return result(store, mode == FingerprintMode.SCAN ? state.offset : 0, chunks);
  }

  public FingerprintResult stepFingerprint(FingerprintReadSession session) {
    ManifestStore store = session.store;
    long chunks = ChunkMath.chunkCount(store.range.size);
    long done = (Long) session.execute(() -> {
      LargeManifestState saved = store.load();
      if (saved == null || !saved.range.equals(store.range)) Check.failWith(StatusCode.CONFLICT);
      if (mode == FingerprintMode.SCAN) {
        if (saved.state == ManifestState.READY) return saved.offset;
        SharedUtils.requireTrue(saved.state == ManifestState.SCANNING);
        byte[] chunk = digest(readChunk(session.reader, saved.offset, store.range.size));
        store.digests.write(saved.offset, chunk);
        long next = saved.offset + 1;
        String key = ObjectEquality.encodeBytes(ArrayHelpers.concat(saved.key.getBytes(StandardCharsets.UTF_8), chunk));
        store.save(LargeManifestState.copy(saved, next, key, next == chunks ? ManifestState.READY : ManifestState.SCANNING, 0));
        return next;
      }
      SharedUtils.requireTrue(saved.state == ManifestState.READY);
      if (verified == chunks) return verified;
      byte[] chunk = digest(readChunk(session.reader, verified, store.range.size));
      if (!Arrays.equals(chunk, store.digests.read(verified))) {
        store.save(LargeManifestState.copy(saved, 0, null, ManifestState.CHANGED, 8 | 16));
        session.reader.fetcher.rejectSourceChanged(session.reader.source);
      }
      return ++verified;
    });
    return result(store, done, chunks);
  }

  private FingerprintResult result(ManifestStore store, long chunksDone, long chunks) {
    long size = store.range.size;
    return new FingerprintResult(store.config.sourceId, size, Math.min(size, chunksDone * ChunkMath.CHUNK), chunksDone == chunks, mode);
  }

  private static byte[] readChunk(RandomAccessReader reader, long index, long size) throws Exception {
    long offset = index * ChunkMath.CHUNK;
    byte[] chunk = new byte[(int) Math.min(ChunkMath.CHUNK, size - offset)];
    int filled = 0;
    while (filled < chunk.length) {
      int read = reader.readAt(offset + filled, chunk, filled, chunk.length - filled);
      if (read < 0) throw new StoreFailure(StatusCode.SOURCE_CHANGED);
      filled += read;
    }
    return chunk;
  }

  private static byte[] digest(byte[] bytes) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(bytes);
  }
}
