package unnamed;

/** A guard over saved-source work: validate throws once the owning lease or operation is no longer current. */
public interface LeaseGuard {
  void validate();
}
