package unnamed;

/** A thread waiting for a future; TOMBSTONE ends the list once the future is done. */
public final class Node {
    public static final Node TOMBSTONE = new Node();
    public volatile Thread thread;
    public volatile Node next;
}
