package unnamed;

/** What clearing one source's large-manifest files needs: its key provider, the directory, the file names and the guard. */
public final class CheckpointState {
  public Object keyProvider;
  public Object directory;
  public Object fileNames;
  public Object guard;
}
