package unnamed;

/** Runs critical sections one at a time. */
public final class SectionGuard {
  public synchronized void runCritical(Runnable section) {
    section.run();
  }
}
