package unnamed;

/** Two values: the engine binding (Context, messenger), or a channel and its handler. */
public final class PatternMatch {
  public Object firstArg;
  public Object secondArg;

  public PatternMatch(Object firstArg, Object secondArg) {
    this.firstArg = firstArg;
    this.secondArg = secondArg;
  }
}
