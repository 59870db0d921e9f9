package unnamed;

import java.util.concurrent.ThreadFactory;

/** Gives each new thread the one given name. */
public final class NamedThreadFactory implements ThreadFactory {
  private final String name;

  public NamedThreadFactory(String name) {
    this.name = name;
  }

  @Override
  public Thread newThread(Runnable r) {
    return new Thread(r, name);
  }
}
