package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Hands each lifecycle event of its owner to the observers, in the order they were added. */
public final class LifecycleDispatcher {
  public final Source owner;
  public final List<LifecycleObserver> observers = new ArrayList<>();

  public LifecycleDispatcher(Source owner) {
    this.owner = owner;
  }

  public void remove(LifecycleObserver observer) {
    observers.remove(observer);
  }

  public void dispatch(LifecycleEvent event) {
    for (LifecycleObserver observer : new ArrayList<>(observers)) observer.onLifecycleEvent(owner, event);
  }
}
