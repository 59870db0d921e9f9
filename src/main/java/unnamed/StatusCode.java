package unnamed;

/** Why saved-source work failed; carried by StoreFailure. */
public enum StatusCode {
  INVALID, OWNER_REQUIRED, STORAGE, CLEANUP_REQUIRED, SOURCE_CHANGED, UNSUPPORTED, UNAVAILABLE, CONFLICT, GRANT_REQUIRED
}
