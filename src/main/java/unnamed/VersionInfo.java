/*
 * Holds a version's four parts as public final fields, with BASE a shared constant for 0.1.0.
 */
package unnamed;

/** A semantic version: major.minor.patch with an optional pre-release text. */
public final class VersionInfo {
  public static final VersionInfo BASE = new VersionInfo(0, 1, 0, "");
  public final int major;
  public final int minor;
  public final int patch;
  /**
   * Pre-release text; BASE stores it empty rather than null.
   */
  public final String description;

  public VersionInfo(int major, int minor, int patch, String description) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
    this.description = description;
  }
}
