/*
 * Keeps one small binary blob per store in the app's no-backup files directory and writes it
 * through AtomicFile, so a read sees either the old or the new contents. Kind 0 instances hold a
 * single ledger capped at 1048576 bytes, and kind 1 instances hold a named checkpoint capped at
 * 4096 bytes. writeAtomically writes the data, fsyncs the file and its directory, then re-reads it
 * through readFile and compares, so both methods rely on the same cap. withFileLock serializes
 * callers of the same kind across threads and processes, while readFile and writeAtomically take
 * no lock themselves.
 */
package unnamed;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Arrays;

public final class LedgerStore {
    /**
     * ledgerLock is one monitor shared by every kind 0 instance in the process, and manifestLock
     * is shared by every kind 1 instance whatever its checkpoint name. They stop two threads of
     * this process from requesting the same file lock at once, which FileChannel.lock rejects with
     * OverlappingFileLockException instead of waiting.
     */
    public static final Object ledgerLock = new Object();
    public static final Object manifestLock = new Object();
    /**
     * Kind 0 takes the ledger branch of each switch, and kind 1 takes the default (checkpoint)
     * branch.
     */
    public final int kind;
    public final File dir;
    public final File file;
    public final AtomicFile atomicFile;

    /**
     * Returns the whole file as bytes, or null when the directory holds neither the file nor an
     * AtomicFile side file (.bak or .new), meaning nothing was stored yet. If one of those names
     * is present but the open fails, the FileNotFoundException is rethrown.
     */
    public final byte[] readFile() {
        try {
            File dir = this.dir;
            AtomicFile atomicFile = this.atomicFile;
            File file = this.file;
            FileInputStream openRead;
            switch (this.kind) {
                case 0: {
                    try {
                        openRead = atomicFile.openRead();
                    } catch (FileNotFoundException e) {
                        // dir.list() yields null when the directory cannot be listed, and that
                        // case goes to Check.fail instead of being read as an empty store.
                        String[] list = dir.list();
                        if (list != null) {
                            for (String str : list) {
                                // The file exists in some form, so a missing read is an error
                                if (Equality.areEqual(str, file.getName()) || Equality.areEqual(str, file.getName() + ".bak")
                                        || Equality.areEqual(str, file.getName() + ".new")) {
                                    throw e;
                                }
                            }
                            return null;
                        }
                        Check.fail("Required value was null.");
                        return null;
                    }
                    byte[] bArr;
                    try {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int read = openRead.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            // The cap is tested before each append, so a file of exactly 1048576
                            // bytes reads fine while one more byte throws IllegalStateException.
                            // The catch below still closes the stream in that case.
                            if (byteArrayOutputStream.size() + read > 1048576) {
                                throw new IllegalStateException("Check failed.");
                            }
                            byteArrayOutputStream.write(buffer, 0, read);
                        }
                        bArr = byteArrayOutputStream.toByteArray();
                    } catch (Throwable th) {
                        ProfileUtils.closeResource(openRead, th);
                        throw th;
                    }
                    ProfileUtils.closeResource(openRead, null);
                    return bArr;
                }
                // Checkpoint branch: the same lookup and fallback as above, with a 1024-byte
                // buffer and a 4096-byte cap.
                default: {
                    try {
                        openRead = atomicFile.openRead();
                    } catch (FileNotFoundException e2) {
                        String[] list2 = dir.list();
                        if (list2 != null) {
                            for (String str2 : list2) {
                                if (Equality.areEqual(str2, file.getName()) || Equality.areEqual(str2, file.getName() + ".bak")
                                        || Equality.areEqual(str2, file.getName() + ".new")) {
                                    throw e2;
                                }
                            }
                            return null;
                        }
                        Check.fail("Required value was null.");
                        return null;
                    }
                    byte[] byteArray;
                    try {
                        ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                        byte[] buffer2 = new byte[1024];
                        while (true) {
                            int read2 = openRead.read(buffer2);
                            if (read2 < 0) {
                                break;
                            }
                            // A zero-byte read is also rejected. Example: a 5000-byte checkpoint
                            // fills four chunks to reach 4096, then the fifth read of 904 makes
                            // 5000 > 4096 and throws.
                            if (read2 <= 0 || byteArrayOutputStream2.size() + read2 > 4096) {
                                throw new IllegalStateException("Check failed.");
                            }
                            byteArrayOutputStream2.write(buffer2, 0, read2);
                        }
                        byteArray = byteArrayOutputStream2.toByteArray();
                    } catch (Throwable th2) {
                        ProfileUtils.closeResource(openRead, th2);
                        throw th2;
                    }
                    ProfileUtils.closeResource(openRead, null);
                    return byteArray;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the same throwable unchanged, so IOException and other checked
            // exceptions leave this method even though it declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Replaces the stored bytes. Data above the kind's cap (1048576 or 4096 bytes) goes to
     * Check.fail before any file is opened, which matches the cap readFile applies to the
     * read-back.
     */
    public final void writeAtomically(byte[] data) throws ErrnoException, IOException {
        File dir = this.dir;
        AtomicFile atomicFile = this.atomicFile;
        boolean finished = false;
        switch (this.kind) {
            case 0:
                if (data.length <= 1048576) {
                    FileOutputStream stream = atomicFile.startWrite();
                    try {
                        stream.write(data);
                        // The bytes are forced to disk before finishWrite makes them the current
                        // contents.
                        stream.getFD().sync();
                        atomicFile.finishWrite(stream);
                        // From here on the new contents are committed, so a later failure must not
                        // call failWrite on the finished stream.
                        finished = true;
                        // Sync the containing directory as well
                        FileDescriptor descriptor = Os.open(dir.getPath(), OsConstants.O_RDONLY, 0);
                        try {
                            Os.fsync(descriptor);
                        } finally {
                            Os.close(descriptor);
                        }
                        // The file is re-read and must equal data byte for byte, or
                        // IllegalStateException is thrown. That exception passes through the catch
                        // below and is rethrown without failWrite, since finished is already true.
                        byte[] written = readFile();
                        if (written == null || !Arrays.equals(written, data)) {
                            throw new IllegalStateException("Check failed.");
                        }
                    } catch (Exception e) {
                        // failWrite abandons the uncommitted temporary file and leaves the
                        // previous contents in place before the exception is rethrown.
                        if (!finished) {
                            atomicFile.failWrite(stream);
                        }
                        throw e;
                    }
                } else {
                    Check.fail("Check failed.");
                }
                return;
            default:
                if (data.length <= 4096) {
                    FileOutputStream stream2 = atomicFile.startWrite();
                    try {
                        stream2.write(data);
                        stream2.getFD().sync();
                        atomicFile.finishWrite(stream2);
                        finished = true;
                        // Same steps as the ledger branch, but the directory step is delegated to
                        // FileSync.syncDirectory.
                        FileSync.syncDirectory(dir);
                        byte[] written2 = readFile();
                        if (written2 == null || !Arrays.equals(written2, data)) {
                            throw new IllegalStateException("Check failed.");
                        }
                    } catch (Exception e2) {
                        if (!finished) {
                            atomicFile.failWrite(stream2);
                        }
                        throw e2;
                    }
                } else {
                    Check.fail("Check failed.");
                }
                return;
        }
    }

    /**
     * Ledger store: kind 0, file saf_ledger_v3.bin in the no-backup files directory.
     */
    public LedgerStore(Context context) {
        this.kind = 0;
        File dataDir = context.getNoBackupFilesDir();
        this.dir = dataDir;
        this.file = new File(dataDir, "saf_ledger_v3".concat(".bin"));
        this.atomicFile = new AtomicFile(this.file);
    }

    /**
     * Checkpoint store: kind 1, with a file name built by CommonHelpers.concat3 from the
     * large_checkpoint_v1_ prefix, str and .bin.
     */
    public LedgerStore(Context context, String str) {
        this.kind = 1;
        File dataDir = context.getNoBackupFilesDir();
        this.dir = dataDir;
        this.file = new File(dataDir, CommonHelpers.concat3("large_checkpoint_v1_", str, ".bin"));
        this.atomicFile = new AtomicFile(this.file);
    }

    /**
     * Runs lockedAction while holding both the kind's in-process monitor and an exclusive lock on
     * a separate lock file, and returns the action's result. The monitor is taken first and the
     * file lock second, and they are released in reverse order. All kind 1 instances share one
     * lock file and one monitor, so checkpoints with different names still exclude each other.
     */
    public final Object withFileLock(LockedAction lockedAction) {
        try {
            switch (this.kind) {
                case 0:
                    synchronized (ledgerLock) {
                        RandomAccessFile randomAccessFile = new RandomAccessFile(new File(this.dir, "saf_ledger_v3.lock"), "rw");
                        Object obj;
                        try {
                            // lock() blocks until no other process holds the lock on this file.
                            FileLock lock = randomAccessFile.getChannel().lock();
                            try {
                                obj = lockedAction.run();
                            } catch (Throwable th) {
                                ProfileUtils.closeResource(lock, th);
                                throw th;
                            }
                            // The file lock is released before the RandomAccessFile is closed. An
                            // exception from the action releases both and is rethrown through
                            // sneakyThrow.
                            ProfileUtils.closeResource(lock, null);
                        } catch (Throwable th2) {
                            ProfileUtils.closeResource(randomAccessFile, th2);
                            throw th2;
                        }
                        randomAccessFile.close();
                        return obj;
                    }
                default:
                    synchronized (manifestLock) {
                        RandomAccessFile randomAccessFile2 = new RandomAccessFile(new File(this.dir, "large_manifest_v1.lock"), "rw");
                        Object obj2;
                        try {
                            FileLock lock2 = randomAccessFile2.getChannel().lock();
                            try {
                                obj2 = lockedAction.run();
                            } catch (Throwable th3) {
                                ProfileUtils.closeResource(lock2, th3);
                                throw th3;
                            }
                            ProfileUtils.closeResource(lock2, null);
                        } catch (Throwable th4) {
                            ProfileUtils.closeResource(randomAccessFile2, th4);
                            throw th4;
                        }
                        randomAccessFile2.close();
                        return obj2;
                    }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
