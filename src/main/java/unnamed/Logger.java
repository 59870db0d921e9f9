package unnamed;

import android.util.Log;

/** Debug log lines under one tag, each with the given prefixes. */
public final class Logger {
  private final String tag;
  private final String prefix;

  public Logger(String tag, String[] prefixes) {
    this.tag = tag;
    StringBuilder sb = new StringBuilder();
    for (String p : prefixes) sb.append('[').append(p).append("] ");
    this.prefix = sb.toString();
  }

  public void log(String message, Object[] args) {
    if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, prefix + (args.length == 0 ? message : String.format(message, args)));
  }
}
