package unnamed;

/** One named entry of a reply map. */
public final class NameValue {
  public final String name;
  public final Object value;

  public NameValue(String name, Object value) {
    this.name = name;
    this.value = value;
  }
}
