package unnamed;

/** How an initialization ended. */
public enum Status {
  SUCCESS
}
