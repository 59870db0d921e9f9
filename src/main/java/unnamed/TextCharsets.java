package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Charsets of stored text and key material. */
public final class TextCharsets {
  private TextCharsets() {}

  public static final Charset DEFAULT = StandardCharsets.UTF_8;
  public static final Charset KEY_CHARSET = StandardCharsets.UTF_8;
}
