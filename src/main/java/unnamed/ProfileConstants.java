/*
 * Holds the four-byte version tags of the profile and metadata formats, each three ASCII digits
 * and a zero byte, plus a suppression helper.
 */
package unnamed;

/** Version bytes of the profile and metadata formats, plus shared helpers. */
public final class ProfileConstants {
  public static final byte[] METADATA_V1 = {'0', '0', '1', 0};
  public static final byte[] METADATA_V2 = {'0', '0', '2', 0};
  public static final byte[] BLOCK_FORMAT = {'0', '1', '5', 0};
  public static final byte[] COMPRESSED_FORMAT = {'0', '1', '0', 0};
  public static final byte[] INTERLEAVED_FORMAT = {'0', '0', '9', 0};
  public static final byte[] FLAGGED_FORMAT = {'0', '0', '5', 0};
  public static final byte[] PLAIN_FORMAT = {'0', '0', '1', 0};

  /**
   * Skips self-suppression, which Throwable.addSuppressed rejects with IllegalArgumentException.
   */
  public static void addSuppressed(Throwable target, Throwable suppressed) {
    if (target != suppressed) target.addSuppressed(suppressed);
  }
}

