package unnamed;

/**
 * Single-method interface: each call to getValue returns a Value from the implementation.
 */
public interface Source {
  Value getValue();
}
