package unnamed;

import java.util.regex.Pattern;

/** The form of a message record's client key: 1 to 128 letters, digits, '_' or '-'. */
public final class KeyPatterns {
  public final Pattern keyPattern = Pattern.compile("^[A-Za-z0-9_-]{1,128}$");
}
