/*
 * Holds a fixed int tag and returns it from tag().
 */
package unnamed;

public final class IntProtoAnnotation implements ProtoTag {
  private final int tag;

  public IntProtoAnnotation(int tag) {
    this.tag = tag;
  }

  @Override
  public int tag() {
    return tag;
  }
}
