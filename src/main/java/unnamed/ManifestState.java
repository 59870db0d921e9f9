package unnamed;

/** A large manifest is SCANNING until every chunk digest is saved (READY); CHANGED once a verify found a different chunk. */
public enum ManifestState {
  SCANNING, READY, CHANGED
}
