package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** The SHA-256 digest of each 4 MiB chunk of a large source, 32 bytes per chunk, in large_digests_v1_<name>.bin. */
public final class DigestFile {
  public final File file;

  public DigestFile(Context context, String name) {
    this.file = new File(context.getNoBackupFilesDir(), "large_digests_v1_" + name + ".bin");
  }

  /** The digest of chunk index, or null when it was never written. */
  public byte[] read(long index) throws IOException {
    if (!file.exists() || file.length() < (index + 1) * 32) return null;
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      byte[] digest = new byte[32];
      in.seek(index * 32);
      in.readFully(digest);
      return digest;
    }
  }

  /** Writes the digest of chunk index and drops any digests after it. */
  public void write(long index, byte[] digest) throws IOException {
    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
      out.seek(index * 32);
      out.write(digest);
      out.setLength((index + 1) * 32);
      out.getFD().sync();
    }
  }
}
