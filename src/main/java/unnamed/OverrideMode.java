/*
 * Two modes, NOT_SET and EVENT_OVERRIDE. The static initializer pairs them with the integer codes
 * 0 and 5.
 */
package unnamed;

import android.util.SparseArray;

public enum OverrideMode {
  NOT_SET,
  EVENT_OVERRIDE;

  static {
    SparseArray<OverrideMode> intToTypeMap = new SparseArray<OverrideMode>();
    intToTypeMap.put(0, NOT_SET);
    intToTypeMap.put(5, EVENT_OVERRIDE);
  }
}
