/*
 * Writes JSON values deterministically and checks parsed objects strictly; each check calls
 * Checks.fail on a violation instead of returning a flag.
 */
package unnamed;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON helpers of the secure message store: canonical text, strict reads. */
public final class JsonHelpers {
  private JsonHelpers() {}

  /** JSON text with object keys sorted, so equal values always give equal text; null gives "null". */
  public static String canonicalize(Object value) throws JSONException {
    if (value == null || value == JSONObject.NULL) return "null";
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      StringBuilder out = new StringBuilder("{");
      // TreeSet orders keys by natural String order, e.g. {"b":1,"a":[true,"x"]} becomes
      // {"a":[true,"x"],"b":1}.
      Set<String> keys = new TreeSet<>();
      for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
      for (String key : keys) {
        // A comma goes before every key but the first, since until then the builder holds only the
        // brace.
        if (out.length() > 1) out.append(',');
        out.append(JSONObject.quote(key)).append(':').append(canonicalize(object.get(key)));
      }
      return out.append('}').toString();
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      StringBuilder out = new StringBuilder("[");
      for (int i = 0; i < array.length(); i++) {
        if (i > 0) out.append(',');
        out.append(canonicalize(array.get(i)));
      }
      return out.append(']').toString();
    }
    if (value instanceof String) return JSONObject.quote((String) value);
    if (value instanceof Number) return JSONObject.numberToString((Number) value);
    if (value instanceof Boolean) return value.toString();
    // Any other type, such as a Map, is rejected rather than written with toString.
    throw new JSONException("Not a JSON value: " + value.getClass().getName());
  }

  public static JSONObject parseObject(String text) throws JSONException {
    return new JSONObject(text);
  }

  /**
   * Every key must be in allowed; missing keys are not checked, so an empty object always passes.
   */
  public static void requireOnlyKeys(JSONObject object, Set<String> allowed) {
    for (Iterator<String> it = object.keys(); it.hasNext(); ) {
      if (!allowed.contains(it.next())) Checks.fail("Check failed.");
    }
  }

  /** An integral Integer or Long from 1 to max. */
  public static long requireLong(Object value, long max) {
    // A Double is rejected even when integral, e.g. 3.0.
    if (!(value instanceof Integer || value instanceof Long)) Checks.fail("Check failed.");
    long number = ((Number) value).longValue();
    // With max 10, 0 and 11 fail while 1 and 10 pass.
    if (number < 1 || number > max) Checks.fail("Check failed.");
    return number;
  }
}
