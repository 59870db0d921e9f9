package unnamed;

/** The platform's API level, read by reflection; null where the Android classes are absent. */
public final class SdkInfo {
  public static final Integer sdkInt;

  static {
    Integer level = null;
    try {
      level = Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null);
    } catch (ReflectiveOperationException | LinkageError ignored) {
      // not on Android
    }
    sdkInt = level;
  }

  private SdkInfo() {}
}
