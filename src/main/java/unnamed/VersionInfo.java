package unnamed;

/** A semantic version: major.minor.patch with an optional pre-release text, ordered by the numbers. */
public final class VersionInfo implements Comparable<VersionInfo> {
  public static final VersionInfo BASE = new VersionInfo(0, 1, 0, "");
  public final int major;
  public final int minor;
  public final int patch;
  public final String description;

  public VersionInfo(int major, int minor, int patch, String description) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
    this.description = description;
  }

  @Override
  public int compareTo(VersionInfo o) {
    int c = Integer.compare(major, o.major);
    if (c == 0) c = Integer.compare(minor, o.minor);
    return c != 0 ? c : Integer.compare(patch, o.patch);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VersionInfo && compareTo((VersionInfo) o) == 0;
  }

  @Override
  public int hashCode() {
    return (major * 31 + minor) * 31 + patch;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + patch + (description.isEmpty() ? "" : "-" + description);
  }
}
