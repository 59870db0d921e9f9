package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/** Per-element transforms of the join helpers: kind 4 drops a line's trailing whitespace; the other kinds write a byte as two lower-case hex digits. */
public final class JoinTransform implements Function1<Object, String> {
  public final int kind;

  public JoinTransform(int kind) {
    this.kind = kind;
  }

  @Override
  public String invoke(Object value) {
    if (kind == 4) return StringsKt.trimEnd((CharSequence) value).toString();
    return String.format("%02x", ((Byte) value) & 0xff);
  }
}
