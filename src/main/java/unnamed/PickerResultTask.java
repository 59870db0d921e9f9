/*
 * On a worker, run queries the chosen document's display name and size, reads its MIME type and,
 * for a readable pick of known size, opens a read task; deliver then runs on the main thread.
 * Deliver drops the result when the plugin has moved to another call or token or is detached, and
 * cancels the picker when the size is unknown or a needed read task is missing. Otherwise it
 * records the upload state and answers with id, name, size and type.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the picked document's name, size and type on the upload executor (and, for a readable pick,
 * opens it for the local read probe), then hands the selection to the plugin on the main thread.
 */
public final class PickerResultTask implements Runnable {
  public final ContentResolver resolver;
  public final Uri uri;
  public final CancellationSignal signal;
  public final boolean readable;
  public final UploadPickerPlugin plugin;
  public final int token;
  public final ResultCallback result;
  public final Activity activity;
  String name;
  String type;
  /**
   * A value of -1 marks an unknown size, and deliver treats any negative size as a failed pick.
   */
  long size = -1L;
  LocalReadTask read;

  public PickerResultTask(ContentResolver resolver, Uri uri, CancellationSignal signal, boolean readable,
      UploadPickerPlugin plugin, int token, ResultCallback result, Activity activity) {
    this.resolver = resolver;
    this.uri = uri;
    this.signal = signal;
    this.readable = readable;
    this.plugin = plugin;
    this.token = token;
    this.result = result;
    this.activity = activity;
  }

  @Override
  public final void run() {
    try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null, signal)) {
      if (cursor != null && cursor.moveToFirst()) {
        int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
        if (nameColumn >= 0 && !cursor.isNull(nameColumn)) name = SharedUtils.clampLength(cursor.getString(nameColumn));
        if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) size = cursor.getLong(sizeColumn);
      }
      type = resolver.getType(uri);
      if (readable && size >= 0) read = new LocalReadTask(resolver.openFileDescriptor(uri, "r", signal), size);
    } catch (Exception e) {
      // Any failure, even after a size was read, resets size to -1 so that deliver cancels the
      // pick.
      size = -1L;
    }
    plugin.mainHandler.post(this::deliver);
  }

  final void deliver() {
    UploadPickerPlugin.uploadActive.set(false);
    // A stale pick still closes any read task it opened, but leaves the plugin's current call
    // alone.
    if (plugin.pickerCall != result || plugin.pickerRequestCode != token || !plugin.attachedToEngine) {
      plugin.cancelReadTask(read, null);
    } else if (size < 0 || (readable && read == null)) {
      plugin.cancelReadTask(read, null);
      plugin.cancelPicker();
    } else {
      plugin.mainHandler.removeCallbacks(plugin.timeoutTask);
      plugin.timeoutTask = null;
      plugin.cancelSignal = null;
      plugin.pickerCall = null;
      String id = UUID.randomUUID().toString();
      plugin.uploadUri = uri;
      plugin.uploadContext = activity.getApplicationContext();
      plugin.uploadId = id;
      plugin.uploadOffset = size;
      if (readable) {
        plugin.readTask = read;
        plugin.probeId = id;
      } else {
        AtomicReference owner = UploadPickerPlugin.pickerOwner;
        // Clears the shared owner only while it is this plugin; a failed swap is retried only if
        // the owner still reads as this plugin.
        while (!owner.compareAndSet(plugin, null) && owner.get() == plugin) {
        }
      }
      result.success(Capacity.mapOf(new NameValue[] {
          new NameValue("id", id), new NameValue("name", name), new NameValue("size", size), new NameValue("type", type)}));
    }
    // Runs on every branch.
    plugin.finishCleanup();
  }
}
