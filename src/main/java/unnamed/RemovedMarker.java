package unnamed;

/** Stands in a removed node's next link and points at its successor. */
public final class RemovedMarker {
    public final JobSupport ref;

    public RemovedMarker(JobSupport ref) { this.ref = ref; }
}
