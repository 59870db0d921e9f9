package unnamed;

public interface LockFactory {
    ClearableFiles createLock(AppIdentity identity);
}
