package unnamed;

/** Told once when a piece of work completes, with its result. */
public interface CompletionListener {
  void onComplete(Object result);
}
