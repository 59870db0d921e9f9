package unnamed;

import android.content.Context;
import android.net.Uri;

import java.net.URL;

/**
 * One Dropbox upload-session request (start, append_v2 or finish) carrying the bytes
 * offset..offset+length of the picked document. The content host comes from the setting
 * "htufiles.dropbox.host".
 */
public final class DropboxUploadTask implements Runnable {
  public final Context context;
  public final Uri uri;
  public final String operation;
  public final String accessToken;
  public final String apiArg;
  public final long offset;
  public final int length;
  public final UploadPickerPlugin plugin;
  public final ResultCallback result;

  public DropboxUploadTask(Context context, Uri uri, String operation, String accessToken, String apiArg, Long offset, Integer length, UploadPickerPlugin plugin, ResultCallback result) {
    this.context = context;
    this.uri = uri;
    this.operation = operation;
    this.accessToken = accessToken;
    this.apiArg = apiArg;
    this.offset = offset;
    this.length = length;
    this.plugin = plugin;
    this.result = result;
  }

  @Override
  public final void run() {
    String body = null;
    try {
      if (!operation.equals("start") && !operation.equals("append_v2") && !operation.equals("finish")) Checks.fail("operation");
      byte[] bytes = ChunkUploadTask.readRange(context, uri, offset, length);
      URL url = new URL("https://" + System.getProperty("htufiles.dropbox.host", "content.dropboxapi.com") + "/2/files/upload_session/" + operation);
      if (!plugin.cancelFlag.get()) {
        body = ChunkUploadTask.send(url, "POST", bytes, "Authorization", "Bearer " + accessToken,
            "Dropbox-API-Arg", apiArg, "Content-Type", "application/octet-stream");
      }
    } catch (Exception e) {
      // a failed request is answered as incomplete
    }
    plugin.mainHandler.post(new TaskRunner(plugin, result, body));
  }
}
