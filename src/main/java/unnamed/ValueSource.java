package unnamed;

/** Provides a value on each call. */
public interface ValueSource {
  Object get();
}
