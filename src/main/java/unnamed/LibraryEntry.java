package unnamed;

/** A library's name and version, as reported in the user agent. */
public final class LibraryEntry {
  public final String name;
  public final String version;

  public LibraryEntry(String name, String version) {
    this.name = name;
    this.version = version;
  }
}
