package unnamed;

/**
 * Single abstract callback: subclasses receive each ListNode through onNodeRemoved before it leaves the list.
 */
public abstract class NodeRemovalListener {
  public abstract void onNodeRemoved(ListNode listNode);
}
