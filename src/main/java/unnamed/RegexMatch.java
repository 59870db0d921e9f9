package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/** A successful regex match over its input. */
public final class RegexMatch {
  public final Matcher matcher;

  public RegexMatch(Matcher matcher, CharSequence input) {
    this.matcher = matcher;
  }

  /** Every group's text, the whole match first; a group that did not take part gives "". */
  public List<String> groupValues() {
    List<String> values = new ArrayList<>();
    for (int i = 0; i <= matcher.groupCount(); i++) {
      String group = matcher.group(i);
      values.add(group == null ? "" : group);
    }
    return values;
  }
}
