package unnamed;

/** The listener list of a future; TOMBSTONE marks that its listeners have run. */
public final class Marker {
    public static final Marker TOMBSTONE = new Marker();
}
