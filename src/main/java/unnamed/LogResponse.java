/*
 * Holds the server-supplied wait before the next request and reads it from a JSON object. parse
 * scans the top-level fields and takes the first one named nextRequestWaitMillis. It accepts the
 * value either as a JSON number or as a numeric string.
 */
package unnamed;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;

public final class LogResponse {
  public final long waitMillis;

  public LogResponse(
      long nextRequestWaitMillis) {
    this.waitMillis = nextRequestWaitMillis;
  }

  @Override
  public String toString() {
    return "LogResponse{"
        + "nextRequestWaitMillis="
        + waitMillis
        + "}";
  }

  /** Deserializes a JSON string response into a LogResponse object. */
  public static LogResponse parse(BufferedReader bufferedReader) throws IOException {
    JsonReader reader = new JsonReader(bufferedReader);
    try {
      long waitMillis = 0;
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("nextRequestWaitMillis")) {
          // A quoted value such as "1500" goes through Long.parseLong. A non-numeric string throws
          // NumberFormatException.
          if (reader.peek() == JsonToken.STRING) {
            waitMillis = Long.parseLong(reader.nextString());
          } else {
            waitMillis = reader.nextLong();
          }
          // Returns at the first match, so later fields are never read. The finally block still
          // closes the reader.
          return new LogResponse(
              waitMillis);
        } else {
          reader.skipValue();
        }
      }
      // Reached when the object ends without the field, including an empty object {}.
      throw new IOException("Response is missing nextRequestWaitMillis field.");
    } finally {
      // Closing the JsonReader also closes the BufferedReader it wraps.
      reader.close();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LogResponse) {
      LogResponse that = (LogResponse) o;
      return (this.waitMillis == that.waitMillis);
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // XORs the high 32 bits into the low 32, as Long.hashCode does, so both halves affect the
    // result.
    h ^= (int) ((waitMillis >>> 32) ^ waitMillis);
    return h;
  }
}
