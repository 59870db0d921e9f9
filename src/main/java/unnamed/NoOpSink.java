package unnamed;

public final class NoOpSink implements ValueEncoder {
  public static final NoOpSink INSTANCE = new NoOpSink();
  static {
    FieldSpec.of("clientMetrics");
  }

  /**
   * Always throws ClassCastException. A null obj fails earlier with NullPointerException from
   * getClass().
   */
  @Override
  public final void encode(Object obj, Object obj2) {
    obj.getClass();
    throw new ClassCastException();
  }
}
