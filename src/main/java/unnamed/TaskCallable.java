/*
 * Declares a single no-argument call returning an Object.
 */
package unnamed;

public interface TaskCallable {
  Object call();
}
