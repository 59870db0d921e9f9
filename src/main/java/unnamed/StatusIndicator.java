package unnamed;

/** Something shown as active or inactive. */
public interface StatusIndicator {
  void setActive(boolean active);
}
