package unnamed;

import android.os.CancellationSignal;
import android.system.ErrnoException;
import android.system.Os;

import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RandomAccessReader implements AutoCloseable {
  public final CheckpointState fetcher;
  public final ClearableFiles lockProvider;
  public final StoreConfig originalSource;
  public final t60 expectedKey;
  public final g1 fileHolder;
  public final AtomicBoolean closed;
  public final Object lock;
  public final StoreCallback sizeInfo;
  public final StoreConfig source;

  public RandomAccessReader(StoreConfig source, t60 key, AtomicBoolean closed,
                            CheckpointState fetcher, ClearableFiles lock, g1 fileHandle, Object lockObj) {
    this.originalSource = source;
    this.expectedKey = key;
    this.closed = closed;
    this.fetcher = fetcher;
    this.lockProvider = lock;
    this.fileHolder = fileHandle;
    this.lock = lockObj;
    this.source = source;
    this.sizeInfo = key.d;
  }

  public final void ensureUnchanged() {
    s60 reason;
    if (!closed.get()) {
      CheckpointState fetcher = this.fetcher;
      Object validation = ((CheckpointState) fetcher.secondary).runWithStorage(new ConflictResolver(fetcher, lockProvider, originalSource, 1));
      if (Equality.d((t60) validation, expectedKey)) {
        return;
      }
      reason = s60.SOURCE_CHANGED;
    } else {
      reason = s60.UNAVAILABLE;
    }
    Check.b(reason);
  }

  public final int readAt(long offset, byte[] buffer, int destOffset, int length) throws ErrnoException, InterruptedIOException, r60 {
    synchronized (lock) {
      ensureUnchanged();

      boolean valid = (0L <= offset) && (offset <= sizeInfo.a) && (length > 0) &&
              (length <= sizeInfo.a - offset) && (destOffset >= 0) &&
              (destOffset <= buffer.length - length);

      Sets.requireTrue(valid);

      if (fileHolder.a(offset) != offset) {
        throw new r60(s60.UNSUPPORTED);
      }

      Equality.a();
      CancellationSignal cancelSignal = fileHolder.g;
      cancelSignal.throwIfCanceled();
      int len = Os.read(fileHolder.f.getFileDescriptor(), buffer, destOffset, length);
      Equality.a();
      cancelSignal.throwIfCanceled();

      int readResult = len == 0 ? -1 : len;
      ensureUnchanged();
      return readResult;
    }
  }

  public final StoreCallback openSource() {
    ensureUnchanged();
    StoreCallback source = fileHolder.b();
    ensureUnchanged();
    return source;
  }

  @Override
  public final void close() {
    if (closed.compareAndSet(false, true)) {
      ns.a.remove(this);
      try {
        StringUtils2.q(fileHolder);
      } catch (Exception ignored) {}
    }
  }
}
