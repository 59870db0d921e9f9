package unnamed;

/** Told how many bytes the server has committed so far. */
public interface ProgressListener {
  void onProgress(long committed);
}
