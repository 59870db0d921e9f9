package unnamed;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;
import java.util.Objects;

/** An opened document: its descriptor and the signal that cancels reads. */
public final class FileHandle implements AutoCloseable {
  public final ParcelFileDescriptor descriptor;
  public final CancellationSignal signal;

  public FileHandle(ParcelFileDescriptor descriptor, CancellationSignal signal) {
    this.descriptor = Objects.requireNonNull(descriptor);
    this.signal = signal;
  }

  /** Moves the read position; returns where it landed. */
  public long seek(long offset) throws ErrnoException {
    return Os.lseek(descriptor.getFileDescriptor(), offset, OsConstants.SEEK_SET);
  }

  public StoreCallback stat() {
    return new StoreCallback(descriptor.getStatSize());
  }

  @Override
  public void close() throws IOException {
    descriptor.close();
  }
}
