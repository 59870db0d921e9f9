/*
 * The constructor used decides the work. With a read task, run takes one probe step and posts the
 * progress to FlutterPluginTask on the main thread. Otherwise it downloads one image and replies
 * on the main thread with the bytes or an error.
 */
package unnamed;

/** Background half of probeStep (one read step) and of readSupportImage (one image download). */
public final class ReadStepTask implements Runnable {
  public final LocalReadTask task;
  public final String probeId;
  public final String url;
  public final String token;
  public final UploadPickerPlugin plugin;
  public final ResultCallback result;

  public ReadStepTask(LocalReadTask task, UploadPickerPlugin plugin, ResultCallback result, String probeId) {
    this.task = task;
    this.plugin = plugin;
    this.result = result;
    this.probeId = probeId;
    this.url = null;
    this.token = null;
  }

  public ReadStepTask(String url, String token, UploadPickerPlugin plugin, ResultCallback result) {
    this.task = null;
    this.probeId = null;
    this.url = url;
    this.token = token;
    this.plugin = plugin;
    this.result = result;
  }

  @Override
  public final void run() {
    if (task != null) {
      // A cancelled read skips the step and posts null progress.
      ReadProgress progress = task.cancelled.get() ? null : task.step();
      plugin.mainHandler.post(new FlutterPluginTask(plugin, result, task, probeId, progress));
      return;
    }
    byte[] bytes = null;
    try {
      bytes = SharedUtils.fetchImageBytes(url, token);
    } catch (Exception e) {
      // a refused or failed download is answered as unavailable
    }
    // Copied to an effectively final local so the lambda can capture it.
    byte[] image = bytes;
    plugin.mainHandler.post(() -> {
      // The flag is cleared and cleanup runs whether the download succeeded or not.
      UploadPickerPlugin.uploadActive.set(false);
      if (image != null) result.success(image);
      else result.error("unavailable", "Support image unavailable", null);
      plugin.finishCleanup();
    });
  }
}
