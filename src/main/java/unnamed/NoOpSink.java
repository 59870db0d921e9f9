package unnamed;

public final class NoOpSink implements ObjectEncoder {
  public static final NoOpSink INSTANCE = new NoOpSink();
  static {
    FieldDescriptor.of("clientMetrics");
  }

  /**
   * Always throws ClassCastException. A null obj fails earlier with NullPointerException from
   * getClass().
   */
  @Override
  public final void accept(Object obj, Object obj2) {
    obj.getClass();
    throw new ClassCastException();
  }
}
