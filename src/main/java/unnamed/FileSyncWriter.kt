package unnamed

import java.io.File
import java.io.FileOutputStream

class FileSyncWriter(file: File) : FileSync(file) {
    suspend fun writeToFile(o: Any?): Any? {
        // A closed scope refuses writes and returns null.
        if (closed.get()) {
            Checks.fail("This scope has already been closed.")
            return null
        }
        // FileOutputStream truncates the file, so each call replaces the whole contents.
        FileOutputStream(this.file).use { stream ->
            DeclaredEventType.serialize(o, OutputSink(stream))
            // Force the written bytes to the storage device before closing.
            stream.fd.sync()
        }
        return Unit
    }
}
