package unnamed;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.util.concurrent.atomic.AtomicBoolean;

/** A file written in place (FileSyncWriter), plus file-sync helpers. */
public class FileSync {
  public final File file;
  public final AtomicBoolean closed = new AtomicBoolean(false);

  public FileSync(File file) {
    this.file = file;
  }

  /** Whether the platform is Android N (API 24) or later. */
  public static boolean hasPlatformSupport() {
    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
  }

  /** fsyncs a directory so a rename inside it survives a crash. */
  public static void syncDirectory(File dir) throws ErrnoException {
    FileDescriptor descriptor = Os.open(dir.getPath(), OsConstants.O_RDONLY, 0);
    try {
      Os.fsync(descriptor);
    } finally {
      Os.close(descriptor);
    }
  }
}
