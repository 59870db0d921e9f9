package unnamed;

/** How urgently a transport's events are sent. */
public enum zz {
  DEFAULT,
  VERY_LOW,
  HIGHEST
}
