package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

public final class SequenceSplitter {
  private SequenceSplitter() {}

  /** The parts between delimiters, empty ones included. */
  public static List<String> split(CharSequence text, String delimiter) {
    return StringsKt.split(text, new String[] {delimiter}, false, 0);
  }
}
