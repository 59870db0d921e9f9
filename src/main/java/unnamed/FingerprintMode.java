package unnamed;

/** SCAN records the source's chunk digests; VERIFY re-reads the source and compares against them. */
public enum FingerprintMode {
  SCAN, VERIFY
}
