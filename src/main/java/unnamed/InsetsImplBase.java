package unnamed;

/** Builds insets that report nothing (no platform insets behind them). */
public class InsetsImplBase {
  public InsetsImpl build() {
    return new InsetsImpl(null);
  }
}
