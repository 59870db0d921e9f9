package unnamed;

/** Stands in a removed node's next link and points at its successor. */
public final class RemovedMarker {
    public final LinkedListNode ref;

    public RemovedMarker(LinkedListNode ref) { this.ref = ref; }
}
