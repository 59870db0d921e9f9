/*
 * A callback handed a TaskCompletionSource through onComplete.
 */
package unnamed;

public interface CompleteListener {
  void onComplete(TaskCompletionSource task);
}
