package unnamed;

/** A service kept under watch: while active, its handle can be refreshed. */
public final class TrackedService {
  public final Handle handle;
  public boolean active;

  public TrackedService(Runnable refresh) {
    this.handle = new Handle(refresh);
  }

  public boolean isActive() {
    return active;
  }

  /** Renews the service's connection. */
  public static final class Handle {
    public final Runnable action;

    public Handle(Runnable action) {
      this.action = action;
    }

    public void refresh() {
      action.run();
    }
  }
}
