package unnamed;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/** Reads a picked document through, one step at a time, to prove every byte can be read locally. */
public final class LocalReadTask {
  static final int STEP = 1 << 20;
  public final AtomicBoolean cancelled = new AtomicBoolean(false);
  public final InputStream input;
  public final long total;
  public long checked;

  public LocalReadTask(ParcelFileDescriptor descriptor, long total) {
    this.input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
    this.total = total;
  }

  /** Reads the next block; null when cancelled or when the file is shorter or longer than its size. */
  public ReadProgress step() {
    byte[] buffer = new byte[65536];
    try {
      long end = Math.min(total, checked + STEP);
      while (checked < end) {
        if (cancelled.get()) return null;
        int n = input.read(buffer, 0, (int) Math.min(buffer.length, end - checked));
        if (n < 0) return null;
        checked += n;
      }
      boolean complete = checked == total;
      if (complete) {
        if (input.read() != -1) return null;
        close();
      }
      return new ReadProgress(checked, total, complete);
    } catch (IOException e) {
      return null;
    }
  }

  public void close() throws IOException {
    input.close();
  }
}
