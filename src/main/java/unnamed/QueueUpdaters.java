/*
 * Implements SharedUtils's atomic hooks for nodes and futures with field updaters. putNext and
 * putThread use lazySet, an ordered store that does not wait for other threads to see it. Each cas
 * method retries compareAndSet while the field still holds the expected value. It returns true on
 * success and false once another value is seen.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class QueueUpdaters extends SharedUtils {
  public final AtomicReferenceFieldUpdater threadUpdater;
  public final AtomicReferenceFieldUpdater nextUpdater;
  public final AtomicReferenceFieldUpdater waitersUpdater;
  public final AtomicReferenceFieldUpdater listenersUpdater;
  public final AtomicReferenceFieldUpdater valueUpdater;

  public QueueUpdaters(
      AtomicReferenceFieldUpdater threadUpdater,
      AtomicReferenceFieldUpdater nextUpdater,
      AtomicReferenceFieldUpdater waitersUpdater,
      AtomicReferenceFieldUpdater listenersUpdater,
      AtomicReferenceFieldUpdater valueUpdater) {
    this.threadUpdater = threadUpdater;
    this.nextUpdater = nextUpdater;
    this.waitersUpdater = waitersUpdater;
    this.listenersUpdater = listenersUpdater;
    this.valueUpdater = valueUpdater;
  }

  @Override
  public void putNext(Node node, Node node2) {
    this.nextUpdater.lazySet(node, node2);
  }

  @Override
  public void putThread(Node node, Thread thread) {
    this.threadUpdater.lazySet(node, thread);
  }

  @Override
  public boolean casListeners(AbstractFutureBase abstractFutureBase, Marker marker) {
    AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
    do {
      atomicReferenceFieldUpdater = this.listenersUpdater;
      if (atomicReferenceFieldUpdater.compareAndSet(abstractFutureBase, marker, Marker.TOMBSTONE)) {
        return true;
      }
    } while (atomicReferenceFieldUpdater.get(abstractFutureBase) == marker);
    return false;
  }

  @Override
  public boolean casValue(AbstractFutureBase abstractFutureBase, Object obj, Object obj2) {
    AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
    do {
      atomicReferenceFieldUpdater = this.valueUpdater;
      if (atomicReferenceFieldUpdater.compareAndSet(abstractFutureBase, obj, obj2)) {
        return true;
      }
    } while (atomicReferenceFieldUpdater.get(abstractFutureBase) == obj);
    return false;
  }

  @Override
  public boolean casWaiters(AbstractFutureBase abstractFutureBase, Node node, Node node2) {
    AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
    do {
      atomicReferenceFieldUpdater = this.waitersUpdater;
      if (atomicReferenceFieldUpdater.compareAndSet(abstractFutureBase, node, node2)) {
        return true;
      }
    } while (atomicReferenceFieldUpdater.get(abstractFutureBase) == node);
    return false;
  }
}
