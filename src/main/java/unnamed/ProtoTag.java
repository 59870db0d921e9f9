package unnamed;

/** The tag a field has on the proto wire. */
public interface ProtoTag {
  int tag();
}
