package unnamed;

import android.content.Context;
import android.net.Uri;

import java.net.URL;

/** Uploads the whole picked document to a Google resumable session, honouring the plugin's pause and cancel flags. */
public final class GoogleUploadTask implements Runnable, ProgressListener {
  public final Context context;
  public final Uri uri;
  public final long size;
  public final URL direct;
  public final int chunkSize;
  public final UploadPickerPlugin plugin;
  public final ResultCallback result;
  public volatile long committed;

  public GoogleUploadTask(Context context, Uri uri, long size, URL direct, Integer chunkSize, UploadPickerPlugin plugin, ResultCallback result) {
    this.context = context;
    this.uri = uri;
    this.size = size;
    this.direct = direct;
    this.chunkSize = chunkSize;
    this.plugin = plugin;
    this.result = result;
  }

  @Override
  public final void onProgress(long committed) {
    this.committed = committed;
  }

  @Override
  public final void run() {
    String body = null;
    try {
      ProfileUtils.uploadFile(context, uri, size, direct, chunkSize, plugin.cancelFlag, plugin.pauseFlag, this);
      // the session's final response is not kept by uploadChunk; the reply carries the committed size
      body = String.valueOf(committed);
    } catch (Exception e) {
      // cancelled, rejected or incomplete: answered as incomplete
    }
    plugin.mainHandler.post(new TaskRunner(plugin, result, body));
  }
}
