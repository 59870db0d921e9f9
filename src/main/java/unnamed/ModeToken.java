package unnamed;

/** A mode number carried as a token. */
public final class ModeToken {
  public final int mode;

  public ModeToken(int mode) {
    this.mode = mode;
  }
}
