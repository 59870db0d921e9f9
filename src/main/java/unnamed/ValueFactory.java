/*
 * Returns the same value given at construction on every create call, without using the container.
 */
package unnamed;

/** Provides one fixed value. */
public final class ValueFactory implements InstanceFactory {
  public final int kind;
  public final Object value;

  public ValueFactory(int kind, Object value) {
    this.kind = kind;
    this.value = value;
  }

  @Override
  public Object create(ServiceLocator container) {
    return value;
  }
}
