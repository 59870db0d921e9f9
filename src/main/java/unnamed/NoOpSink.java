package unnamed;

public final class NoOpSink implements ValueEncoder {
  public static final NoOpSink INSTANCE = new NoOpSink();
  static {
    FieldSpec.of("clientMetrics");
  }

  /**
   * Always throws ClassCastException. A null value fails earlier with NullPointerException from
   * getClass().
   */
  @Override
  public final void encode(Object value, Object context) {
    value.getClass();
    throw new ClassCastException();
  }
}
