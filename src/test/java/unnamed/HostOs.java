/*
 * A Robolectric shadow of android.system.Os that performs real host file I/O for five calls. lseek
 * and read wrap the descriptor in a new FileInputStream on each call and work through its channel.
 * open creates an empty FileDescriptor and keys a read-only FileChannel to it in DIRS, and fsync
 * and close find the channel only through that map. A descriptor from open is therefore meaningful
 * only to fsync and close, and close removes it from the map.
 */
package unnamed;

import android.system.Os;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host part: the android.system.Os calls Robolectric lacks (read, lseek, open of a directory, fsync, close), doing real I/O. */
@Implements(Os.class)
public class HostOs {
  static final Map<FileDescriptor, FileChannel> DIRS = new ConcurrentHashMap<>();

  @Implementation
  protected static long lseek(FileDescriptor fd, long offset, int whence) throws Exception {
    // The offset is applied as an absolute channel position, and the method returns the position
    // that results.
    return new FileInputStream(fd).getChannel().position(offset).position();
  }

  @Implementation
  protected static int read(FileDescriptor fd, byte[] bytes, int offset, int count) throws Exception {
    // FileChannel.read returns -1 at end of file, and Math.max turns that into 0.
    return Math.max(0, new FileInputStream(fd).getChannel().read(ByteBuffer.wrap(bytes, offset, count)));
  }

  @Implementation
  protected static FileDescriptor open(String path, int flags, int mode) throws Exception {
    FileDescriptor fd = new FileDescriptor();
    DIRS.put(fd, FileChannel.open(new File(path).toPath(), StandardOpenOption.READ));
    return fd;
  }

  @Implementation
  protected static void fsync(FileDescriptor fd) throws Exception {
    DIRS.get(fd).force(true);
  }

  @Implementation
  protected static void close(FileDescriptor fd) throws Exception {
    DIRS.remove(fd).close();
  }
}
