package unnamed;

/** An accessibility attribute over the characters [start, end) of a label; type is SPELL_OUT or LOCALE. */
public class StringAttribute {
  public static final int SPELL_OUT = 1;
  public static final int LOCALE = 2;
  public final int start;
  public final int end;
  public final int type;

  public StringAttribute(int start, int end, int type) {
    this.start = start;
    this.end = end;
    this.type = type;
  }
}
