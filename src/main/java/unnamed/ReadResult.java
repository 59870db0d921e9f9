package unnamed;

import org.json.JSONObject;

/** A stored record read back: the record (null when cleared) and whether nothing was stored yet. */
public final class ReadResult {
  public final JSONObject record;
  public final boolean missing;

  public ReadResult(JSONObject record, boolean missing) {
    this.record = record;
    this.missing = missing;
  }
}
