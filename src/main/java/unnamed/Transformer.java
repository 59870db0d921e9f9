package unnamed;

/** A one-argument function from one value to another. */
public interface Transformer {
  Object apply(Object value);
}
