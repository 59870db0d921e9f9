package unnamed;

/** Makes the guard for an identity's saved-source work. */
public interface GuardFactory {
    LeaseGuard createGuard(AppIdentity identity);
}
