package unnamed;

/** Drops the stored pick grant once its five minutes are over, unless a newer pick replaced it. */
public final class PendingPickExpiry implements Runnable {
  public final int requestCode;

  public PendingPickExpiry(int requestCode) {
    this.requestCode = requestCode;
  }

  @Override
  public void run() {
    AlarmEntry pending = SourcePicker.pendingPick;
    if (pending != null && pending.id == requestCode) SourcePicker.pendingPick = null;
  }
}
