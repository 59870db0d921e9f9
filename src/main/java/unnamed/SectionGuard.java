package unnamed;

/** Runs critical sections one at a time. */
public final class SectionGuard {
  public synchronized void f(Runnable section) {
    section.run();
  }
}
