package unnamed;

/** How urgently a transport's events are sent. */
public enum Priority {
  DEFAULT,
  VERY_LOW,
  HIGHEST
}
