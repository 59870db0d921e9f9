package unnamed;

/** Ends a pick whose document could not be read within the time the plugin allows. */
public final class PickerTimeout implements Runnable {
  public final UploadPickerPlugin plugin;
  public final ResultCallback result;
  public final int token;

  public PickerTimeout(UploadPickerPlugin plugin, ResultCallback result, int token) {
    this.plugin = plugin;
    this.result = result;
    this.token = token;
  }

  @Override
  public final void run() {
    if (plugin.timeoutTask == this && plugin.pickerRequestCode == token && plugin.pickerCall == result)
      plugin.cancelPicker();
  }
}
