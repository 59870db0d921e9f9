/*
 * Reads bytes at arbitrary offsets from an open file handle while checking that the source store
 * still yields the expected key, so a changed or closed source fails instead of returning mixed
 * data. Reads serialize on the shared lock object, and the closed flag is shared with the creator
 * and flipped once by close().
 */
package unnamed;

import android.os.CancellationSignal;
import android.system.ErrnoException;
import android.system.Os;

import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RandomAccessReader implements AutoCloseable {
  public final BackgroundMessageHandler fetcher;
  public final LeaseGuard lockProvider;
  public final StoreConfig originalSource;
  public final TransferItem expectedKey;
  public final FileHandle fileHolder;
  public final AtomicBoolean closed;
  public final Object lock;
  public final StoreCallback sizeInfo;
  public final StoreConfig source;

  public RandomAccessReader(StoreConfig source, TransferItem key, AtomicBoolean closed,
                            BackgroundMessageHandler fetcher, LeaseGuard lock, FileHandle fileHandle, Object lockObj) {
    this.originalSource = source;
    this.expectedKey = key;
    this.closed = closed;
    this.fetcher = fetcher;
    this.lockProvider = lock;
    this.fileHolder = fileHandle;
    this.lock = lockObj;
    this.source = source;
    this.sizeInfo = key.info;
  }

  /**
   * Reports UNAVAILABLE when closed; otherwise it re-resolves the source through the fetcher's
   * storage and reports SOURCE_CHANGED when the result differs from the key captured at
   * construction.
   */
  public final void ensureUnchanged() {
    StatusCode reason;
    if (!closed.get()) {
      BackgroundMessageHandler fetcher = this.fetcher;
      Object validation = ((BackgroundMessageHandler) fetcher.secondary).runWithStorage(new ConflictResolver(fetcher, lockProvider, originalSource, 1));
      if (Equality.areEqual((TransferItem) validation, expectedKey)) {
        return;
      }
      reason = StatusCode.SOURCE_CHANGED;
    } else {
      reason = StatusCode.UNAVAILABLE;
    }
    Check.failWith(reason);
  }

  public final int readAt(long offset, byte[] buffer, int destOffset, int length) throws ErrnoException, InterruptedIOException, StoreFailure {
    synchronized (lock) {
      ensureUnchanged();

      // Example: with size 100, offset 10 allows lengths 1 to 90, while length 91 or 0 fails; the
      // destination range must also fit inside buffer.
      boolean valid = (0L <= offset) && (offset <= sizeInfo.size) && (length > 0) &&
              (length <= sizeInfo.size - offset) && (destOffset >= 0) &&
              (destOffset <= buffer.length - length);

      SharedUtils.requireTrue(valid);

      if (fileHolder.seek(offset) != offset) {
        throw new StoreFailure(StatusCode.UNSUPPORTED);
      }

      Equality.throwIfInterrupted();
      CancellationSignal cancelSignal = fileHolder.signal;
      cancelSignal.throwIfCanceled();
      int len = Os.read(fileHolder.descriptor.getFileDescriptor(), buffer, destOffset, length);
      Equality.throwIfInterrupted();
      cancelSignal.throwIfCanceled();

      // A zero-byte read becomes -1 to signal end of data.
      int readResult = len == 0 ? -1 : len;
      // Checking again after the read catches a source that changed while bytes were being copied.
      ensureUnchanged();
      return readResult;
    }
  }

  public final StoreCallback openSource() {
    ensureUnchanged();
    StoreCallback source = fileHolder.stat();
    ensureUnchanged();
    return source;
  }

  @Override
  public final void close() {
    // compareAndSet makes every close call after the first do nothing; errors from closing the
    // handle are swallowed.
    if (closed.compareAndSet(false, true)) {
      ReadRegistry.active.remove(this);
      try {
        CommonHelpers.close(fileHolder);
      } catch (Exception ignored) {}
    }
  }
}
