package unnamed;

/**
 * Single abstract callback: subclasses receive each ListNode through handle.
 */
public abstract class Handler2 {
  public abstract void handle(ListNode listNode);
}
