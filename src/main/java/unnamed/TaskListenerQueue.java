package unnamed;

import java.util.ArrayDeque;

/** The listeners waiting on a task; each is told once, when the task has completed. */
public final class TaskListenerQueue {
  private final ArrayDeque<ListenerEntry> entries = new ArrayDeque<>();

  public void add(ListenerEntry entry) {
    synchronized (entries) {
      entries.add(entry);
    }
  }

  public void flush(TaskCompletionSource task) {
    while (true) {
      ListenerEntry entry;
      synchronized (entries) {
        entry = entries.poll();
      }
      if (entry == null) return;
      entry.onComplete(task);
    }
  }
}
